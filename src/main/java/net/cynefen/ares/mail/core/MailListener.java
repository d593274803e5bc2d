package net.cynefen.ares.mail.core;

import java.util.List;

import net.cynefen.ares.mail.model.Mail;
import net.cynefen.ares.mail.model.MailAccount;
import net.cynefen.ares.mail.model.MailFolder;

/**
 * // 在邮件Action执行成功后，会回调以下这些Listener，令UI做出相应的改变
 * // 如邮箱切换、文件夹切换、新邮件更新和邮件操作(删除、移动)
 *
 */
public interface MailListener {

    /**
     * 切换邮箱、文件夹后
     *
     * @param account 当前账号
     * @param folder  当前文件夹
     */
    void onSwitch(MailAccount account, MailFolder folder);

    /**
     * 拉取邮件更新后
     *
     * @param account  当前账号
     * @param folder   当前文件夹
     * @param mailList 新的所有邮件
     */
    void onUpdate(MailAccount account, MailFolder folder, List<Mail> mailList);

    /**
     * 移动邮件后
     *
     * @param srcAccount 源账号
     * @param srcFolder  源文件夹
     * @param mailList   邮件列表
     * @param dstFolder  目标文件夹
     */
    void onMove(MailAccount srcAccount, MailFolder srcFolder, List<Mail> mailList, MailFolder dstFolder);

    /**
     * 删除邮件后
     *
     * @param account  当前账号
     * @param folder   当前文件夹
     * @param mailList 邮件列表
     */
    void onDelete(MailAccount account, MailFolder folder, List<Mail> mailList);

    /**
     * 删除账号后
     *
     * @param account 当前账号
     */
    void onDelete(MailAccount account);

}
