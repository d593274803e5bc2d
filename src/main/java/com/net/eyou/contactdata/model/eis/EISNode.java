/*
 * Models one entry of an organization tree, which is either a department (isParent true) or a
 * member leaf, linked to its parent and to an ordered list of children. The display getters return
 * the first non-blank value in a fixed order: the remark info first, then the node's own fields.
 * Tree queries walk these links. getLevel and isVisible climb parent references up to the root,
 * while isSelected and getAllChildrenEmail descend through the children and check or collect leaf
 * emails. setExpand only changes parent nodes, so a node is visible only when every ancestor above
 * it is expanded.
 */
package com.net.eyou.contactdata.model.eis;

import com.net.eyou.contactdata.model.ContactRemarkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class EISNode {
    /**
     * For member leaves, EISTreeHelper's comparator orders by sortid ascending and breaks ties
     * with topid.
     */
    private int sortid;
    private int topid;
    private String departmentId;
    private String parentId;
    private String name;
    /**
     * Kept as text; the comparator parses it as an integer for department ordering and treats
     * unparsable or null values as 0.
     */
    private String sort;
    private String mailChatName;
    private String avatarHash;
    private String email;
    private String phones;
    private boolean isExpand;
    private String departmentName;
    private boolean isParent;
    private boolean isLeader;
    private int totalMemberCount;
    private boolean usedMailChat;
    private int childDepCount;
    private ContactRemarkInfo remarkInfo;
    /**
     * Takes precedence over avatarHash in both avatar getters.
     */
    private String contactAvatarHash;

    public void setContactAvatarHash(String contactAvatarHash) {
        this.contactAvatarHash = contactAvatarHash;
    }

    public String getContactAvatarHash() {
        return contactAvatarHash;
    }

    /**
     * A null parent marks a root; setRelation in EISTreeHelper assigns it.
     */
    private EISNode parent;
    /**
     * Starts empty in the constructor and is appended to by setRelation. Methods that iterate it
     * need it non-null after any setChildNodes call.
     */
    private List<EISNode> childNodes;

    public String getShowPosition() {
        if (remarkInfo != null && !StringUtils.isBlank(remarkInfo.getPosition()))
            return remarkInfo.getPosition();
        return null;
    }

    /**
     * Falls back from the remark name to name, then to mailChatName, which is returned even when
     * it is blank or null.
     */
    public String getShowName() {
        if (remarkInfo != null && !StringUtils.isBlank(remarkInfo.getName()))
            return remarkInfo.getName();
        if (!StringUtils.isBlank(name))
            return name;
        return mailChatName;
    }

    /**
     * Picks a hash the same way getAvatarUrl does, then appends the "_small" suffix. Returns null
     * when both hashes are blank.
     */
    public String getAvatarUrl_S() {
        if (!StringUtils.isBlank(contactAvatarHash))
            return contactAvatarHash + "_small";
        if (!StringUtils.isBlank(avatarHash))
            return avatarHash + "_small";
        return null;
    }

    public String getAvatarUrl() {
        if (!StringUtils.isBlank(contactAvatarHash))
            return contactAvatarHash;
        if (!StringUtils.isBlank(avatarHash))
            return avatarHash;
        return null;
    }

    /**
     * Returns true when no child is a department, including when the child list is empty.
     */
    public boolean allChildLeafNode() {
        for (EISNode eis : childNodes) {
            if (eis.isParent())
                return false;
        }
        return true;
    }

    //根节点总是可见的，其余节点看父节点是否可见且展开
    public boolean isVisible() {
        // The recursion ends at the root. For example, a grandchild of a root is visible only when
        // both the root and its own parent are expanded.
        if (isRoot())
            return true;
        else
            return parent.isVisible() && parent.isExpand();
    }

    public EISNode() {
        childNodes = new ArrayList<EISNode>();
    }

    /**
     * Counts edges to the root: a root is 0 and its child is 1.
     */
    public int getLevel() {
        return parent == null ? 0 : parent.getLevel() + 1;
    }

    public boolean isRoot() {
        return parent == null;
    }

    public void setParent(EISNode parent) {
        this.parent = parent;
    }

    public EISNode getParent() {
        return this.parent;
    }

    public String getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(String departmentId) {
        this.departmentId = departmentId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public String getMailChatName() {
        return mailChatName;
    }

    public void setMailChatName(String mailChatName) {
        this.mailChatName = mailChatName;
    }

    public String getAvatarHash() {
        return avatarHash;
    }

    public void setAvatarHash(String avatarHash) {
        this.avatarHash = avatarHash;
    }

    public boolean isLeader() {
        return isLeader;
    }

    public void setLeader(boolean leader) {
        isLeader = leader;
    }

    public boolean isParent() {
        return isParent;
    }

    public void setIsParent(boolean isParent) {
        this.isParent = isParent;
    }

    public boolean isUsedMailChat() {
        return usedMailChat;
    }

    public void setUsedMailChat(boolean usedMailChat) {
        this.usedMailChat = usedMailChat;
    }

    public int getTotalMemberCount() {
        return totalMemberCount;
    }

    public void setTotalMemberCount(int totalMemberCount) {
        this.totalMemberCount = totalMemberCount;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public String getPhones() {
        return phones;
    }

    public void setPhones(String phones) {
        this.phones = phones;
    }

    public int getChildDepCount() {
        return childDepCount;
    }

    public void setChildDepCount(int childDepCount) {
        this.childDepCount = childDepCount;
    }

    public ContactRemarkInfo getRemarkInfo() {
        return remarkInfo;
    }

    public void setRemarkInfo(ContactRemarkInfo remarkInfo) {
        this.remarkInfo = remarkInfo;
    }

    /**
     * Returns false when no remark exists yet.
     */
    public boolean isImportant() {
        return remarkInfo != null && remarkInfo.isImportant();
    }

    public void setImportant(boolean isImportant) {
        // Creates the remark on demand, so importance can be set on a node that has no remark
        // info.
        makeSureRemarkExist();
        remarkInfo.setImportant(isImportant);
    }

    private void makeSureRemarkExist() {
        if (remarkInfo == null) {
            remarkInfo = new ContactRemarkInfo();
            // The email is copied only when the remark is created. A later setEmail does not
            // update the remark.
            remarkInfo.setEmail(getEmail());
        }
    }

    public boolean isExpand() {
        return isExpand;
    }

    public void setExpand(boolean isExpand) {
        // Calls on leaves are ignored, so a leaf's isExpand stays false unless it was set before
        // isParent became false.
        if (!isParent())
            return;
        this.isExpand = isExpand;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public List<EISNode> getChildNodes() {
        return childNodes;
    }

    public void setChildNodes(List<EISNode> childNodes) {
        this.childNodes = childNodes;
    }

    /**
     * A department counts as selected when every leaf beneath it is in curEmails. A department
     * with no children counts as selected. A leaf is selected when its email is in the set.
     */
    public boolean isSelected(Set<String> curEmails) {
        if (isParent()) {
            if (getChildNodes().size() > 0) {
                for (EISNode eisNode : getChildNodes()) {
                    if (!eisNode.isSelected(curEmails)) {
                        return false;
                    }
                }
            }
            return true;
        } else {
            if (curEmails.contains(email)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Collects leaf emails in depth-first child order. Departments add nothing, and duplicate
     * emails are kept.
     */
    public List<String> getAllChildrenEmail() {
        List<String> emails = new ArrayList<String>();
        fillChildrenMail(emails);
        return emails;
    }

    private void fillChildrenMail(List<String> emails) {
        if (!isParent()) {
            emails.add(getEmail());
        } else if (getChildNodes().size() > 0) {
            for (EISNode node : getChildNodes()) {
                node.fillChildrenMail(emails);
            }
        }
    }

    public int getSortid() {
        return sortid;
    }

    public void setSortid(int sortid) {
        this.sortid = sortid;
    }

    public int getTopid() {
        return topid;
    }

    public void setTopid(int topid) {
        this.topid = topid;
    }
}
