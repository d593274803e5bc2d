/*
 * Abstract tree node with a parent link, a children list, an expand flag and an icon id.
 * Subclasses supply the id, parent id, label and the parent/child tests. The level is derived
 * lazily from the parent chain and cached.
 */
package com.net.eyou.contactdata.model;

import com.net.eyou.contactdata.R;

import java.util.ArrayList;
import java.util.List;

public abstract class Node<T> {

    private int _icon; // 图标ID
    /**
     * A value of -1 means not yet computed. For example, a root gets 1 and its child gets 2. The
     * value is cached, so calling set_parent afterwards leaves it stale unless set_level is called
     * as well.
     */
    private int _level = -1;
    private Node _parent;
    private List<Node> _childrenList = new ArrayList();
    private boolean isExpand = false;

    public int get_level() {
        if(_level != -1){
            return _level;
        }
        if(_parent != null){
            _level = 1 + _parent.get_level();
        }else{
            _level = 1;
        }
        return _level;
    }

    public void set_level(int _level) {
        this._level = _level;
    }

    public List<Node> get_childrenList() {
        return _childrenList;
    }

    public void set_childrenList(List<Node> _childrenList) {
        this._childrenList = _childrenList;
    }

    public Node get_parent() {
        return _parent;
    }

    public void set_parent(Node _parent) {
        this._parent = _parent;
    }

    public abstract T get_id();

    public abstract T get_parentId();

    public abstract String get_label();

    public int get_icon() {
        return _icon;
    }

    public void set_icon(int _icon) {
        this._icon = _icon;
    }

    public boolean isExpand() {
        return isExpand;
    }

    /**
     * Also swaps the icon to the down arrow or the plain arrow. A later set_icon call overrides
     * it.
     */
    public void setIsExpand(boolean isExpand) {
        this.isExpand = isExpand;
        if(isExpand){
            this._icon = R.drawable.icon_chat_arrow_down;
        }
        else{
            this._icon = R.drawable.icon_chat_arrow;
        }
    }

    public boolean isRoot(){
        // Casts the parent id to Integer, so a subclass whose T is not Integer throws
        // ClassCastException. A parent id of 0 marks a root.
        return ((Integer) get_parentId()).intValue() == 0;
    }

    public boolean isLeaf(){
        return _childrenList.size() <= 0;
    }


    public abstract boolean parent(Node node);

    public abstract boolean child(Node node);

}
