/*
 * Turns a flat list of department and member nodes into depth-first display order, then narrows
 * that order to what a collapsible tree shows. sortEISNodes first links each node to the node
 * whose departmentId equals its parentId. It then sorts every child list and the roots with
 * EisNodeComparator and emits each root followed by its subtree in preorder. filterVisibleNodes
 * needs the parent links that sortEISNodes sets, and it keeps the input order.
 */
package com.net.eyou.contactdata.model.eis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class EISTreeHelper {

    public static List<EISNode> sortEISNodes(List<EISNode> nodes) {
        List<EISNode> rst = new ArrayList<EISNode>();
        //设置好父子关系
        setRelation(nodes);
        //获取所有根节点，对根节点排序
        for (EISNode root : getRootNodes(nodes)) {
            // Children were already sorted in setRelation, so preorder places each department
            // directly before its sorted subtree.
            addNode(rst, root);
        }
        return rst;
    }

    /**
     * Keeps the input order. Run it on sortEISNodes output so the visible nodes keep the tree
     * layout.
     */
    public static List<EISNode> filterVisibleNodes(List<EISNode> nodes) {
        List<EISNode> visibles = new LinkedList<EISNode>();
        for (EISNode node : nodes) {
            if (node.isVisible()) {
                visibles.add(node);
            }
        }
        return visibles;
    }

    //DFS
    private static void addNode(List<EISNode> rst, EISNode node) {
        // The parent is added before its children, which gives a preorder traversal.
        rst.add(node);
        // Recursion only descends into nodes flagged isParent; children attached to a leaf node
        // are not emitted.
        if (node.isParent()) {
            for (int i = 0; i < node.getChildNodes().size(); i++) {
                addNode(rst, node.getChildNodes().get(i));
            }
        }
    }

    /**
     * Roots include nodes whose parentId is blank or matches no departmentId, because setRelation
     * leaves their parent null.
     */
    private static List<EISNode> getRootNodes(List<EISNode> nodes) {
        List<EISNode> roots = new ArrayList<EISNode>();
        for (EISNode eis : nodes) {
            if (eis.isRoot())
                roots.add(eis);
        }
        Collections.sort(roots, new EisNodeComparator());
        return roots;
    }

    private static void setRelation(List<EISNode> nodes){
        // Keyed by departmentId. If two nodes share an id, the later one replaces the earlier, and
        // children attach to the later one.
        Map<String, EISNode> eisNodeMap = new HashMap<String, EISNode>();
        for (EISNode eisNode : nodes) {
            if(!StringUtils.isBlank(eisNode.getDepartmentId()))
                eisNodeMap.put(eisNode.getDepartmentId(), eisNode);
        }

        for (EISNode eisNode : nodes) {
            if(StringUtils.isBlank(eisNode.getParentId()))
                continue;

            EISNode parent = eisNodeMap.get(eisNode.getParentId());
            if(parent == null)
                continue;
            // Children are appended, so the input nodes are expected to start with empty child
            // lists; otherwise a child would be listed twice.
            parent.getChildNodes().add(eisNode);
            eisNode.setParent(parent);
        }

        // Only nodes with a non-blank departmentId get their children sorted, which covers every
        // node that can receive children.
        for(EISNode parent : eisNodeMap.values()){
            if(parent.getChildNodes() != null)
                Collections.sort(parent.getChildNodes(), new EisNodeComparator());
        }
    }

    /**
     * Orders departments before members. Departments sort by their sort string parsed as an
     * integer, members by sortid and then topid, all ascending. For example, departments with sort
     * "3" and "x" compare as 3 - 0, so "x" comes first.
     */
    public static class EisNodeComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            // The comparator is raw, so the type is checked at runtime and any non-EISNode
            // argument throws.
            if(!(o1 instanceof EISNode) || !(o2 instanceof EISNode))
                throw new RuntimeException("objects for compare must be EISNode");
            EISNode eis1 = (EISNode) o1;
            EISNode eis2 = (EISNode) o2;
            if (eis1.isParent() && !eis2.isParent())
                return -1;
            if (!eis1.isParent() && eis2.isParent())
                return 1;
            if (eis1.isParent() && eis2.isParent()) {
                int sort1 = 0;
                try {
                    sort1 = Integer.valueOf(eis1.getSort());
                } catch (Exception e) {
                }

                int sort2 = 0;
                try {
                    sort2 = Integer.valueOf(eis2.getSort());
                } catch (Exception e) {
                }

                return sort1 - sort2;
            }
            if(!eis1.isParent() && !eis2.isParent()) {
                if (eis1.getSortid() > eis2.getSortid()) {
                    return 1;
                }
                else if (eis1.getSortid() < eis2.getSortid()) {
                    return -1;
                }
                else {
                    return eis1.getTopid() - eis2.getTopid();
                }
            }
            return 0;
        }
    }
}
