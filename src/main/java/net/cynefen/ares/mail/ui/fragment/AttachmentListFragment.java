package net.cynefen.ares.mail.ui.fragment;

/**
 * 附件列表
 *
 */
public class AttachmentListFragment {
}
