/*
 * Builds MQTT topic names for chat from string templates and account or group identifiers,
 * wrapping each name in an MqttTopic. Templates with two placeholders get
 * StringUtils.getUserFirstChat of the identifier as the first value and the identifier itself as
 * the second. The user and broadcast templates take the identifier alone. createTopic returns null
 * for an empty identifier.
 */
package net.cynefen.ares.chat.core.mqtt;

import java.util.ArrayList;
import java.util.List;

import net.cynefen.ares.chat.core.mqtt.bean.MqttTopic;
import net.cynefen.ares.chat.core.mqtt.listener.IMqttTopic;
import net.cynefen.ares.framework.preferences.GlobalPreferences;
import net.cynefen.ares.framework.util.StringUtils;

public class TopicHelper {

    /**
     * 创建用户Topic
     *
     * @param topicSet
     */
    public static void createUserTopic(List<IMqttTopic> topicSet) {
        // No topic is added when there is no user id.
        String account =GlobalPreferences.getUserId() ;
        if (!StringUtils.isEmpty(account)) {
            IMqttTopic userTopic = createTopic("mailchat/user/%1$s", account);
            topicSet.add(userTopic);
        }
    }

    /**
     * 创建通知主题组
     *
     * @return
     */
    public static List<IMqttTopic> createAccountTopic(String account) {
        // A null account gives null, not an empty list. Otherwise the list holds the two
        // single-chat topics first, then the broadcast, sys and push topics, in that order.
        if (account == null) {
            return null;
        }
        List<IMqttTopic> topics = new ArrayList<>();
        // The broadcast topic uses the domain that StringUtils.getEmailDomain returns, not the
        // full account.
        IMqttTopic broadCaseTopic = createTopic("mailchat/broadcast/%1$s", StringUtils.getEmailDomain(account));

        createSingleChatTopic(topics, account);
        IMqttTopic mqttSysTopic = createTopic("mailchat/mail/%1$s/%2$s/sys", account);
        IMqttTopic mqttPushTopic = createTopic("mailchat/mail/%1$s/%2$s/push", account);

        topics.add(broadCaseTopic);
        topics.add(mqttSysTopic);
        topics.add(mqttPushTopic);

        return topics;
    }

    public static List<IMqttTopic> createSingleChatTopic(List<IMqttTopic> topics, String account) {
        if (!StringUtils.isEmpty(account) && topics != null) {
            // getSingleChatTopic uses the layout mailchat/msg/prefix/sender/recipient/chat. This
            // name puts the account in the recipient slot with + wildcards in the two levels
            // before it, so it matches messages sent to the account. toTopicName below puts the
            // account in the sender slot and matches messages the account sends.
            String fromTopicName = String.format("mailchat/msg/+/+/%1$s/chat", account);
            MqttTopic fromTopic =new MqttTopic(fromTopicName);

            String firstStr = StringUtils.getUserFirstChat(account);
            String toTopicName = String.format("mailchat/msg/%1$s/%2$s/+/chat", firstStr, account);
            MqttTopic toTopic = new MqttTopic(toTopicName);
            topics.add(fromTopic);
            topics.add(toTopic);
        }
        return topics;
    }


    /**
     * 创建群组主题
     * @param topics
     * @param groupUid
     */
    public static void createGroupTopic(List<IMqttTopic> topics, String groupUid) {

        // A null uid adds nothing, but an empty uid adds two null entries, because createTopic
        // returns null for it.
        if (groupUid == null) {
            return;
        }
        IMqttTopic messageTopic = createTopic("mailchat/group/%1$s/%2$s/chat", groupUid);
        IMqttTopic sysTopic = createTopic("mailchat/group/%1$s/%2$s/sys", groupUid);

        topics.add(messageTopic);
        topics.add(sysTopic);
    }

    /**
     * 创建 MQTTTopic
     * @param template 模板
     * @param parameter  参数
     * @return
     */
    public static IMqttTopic createTopic(String template, String parameter) {
        MqttTopic topic=null;
        if (!StringUtils.isEmpty(parameter)) {
            // Only these two templates, matched exactly, take a single argument. Every other
            // template gets the first-chat prefix and the parameter, e.g.
            // mailchat/group/%1$s/%2$s/chat with g1 becomes mailchat/group/<prefix>/g1/chat.
            if ("mailchat/user/%1$s".equals(template) || "mailchat/broadcast/%1$s".equals(template)) {
                String topicStr = String.format(template, parameter);
                topic= new MqttTopic(topicStr);
            } else {
                String firstStr = StringUtils.getUserFirstChat(parameter);
                String topicStr = String.format(template, firstStr, parameter);
                topic =new MqttTopic(topicStr);
            }
        }
        return topic;
    }


    /**
     * 根据双方邮箱 获取 单聊Topic
     *
     * @param fromEmail 来源邮箱
     * @param toEmail   对方邮箱
     * @return 单聊topic
     */
    public static IMqttTopic getSingleChatTopic(String fromEmail, String toEmail) {
        MqttTopic topic=null;
        if (!StringUtils.isEmpty(fromEmail) && !StringUtils.isEmpty(toEmail)) {
            String firstStr = StringUtils.getUserFirstChat(fromEmail);
            // Only the sender's first-chat prefix is used, and the recipient appears in full as
            // the fifth segment.
            String msg = String.format("mailchat/msg/%1$s/%2$s/%3$s/chat", firstStr, fromEmail, toEmail);

            topic= new MqttTopic(msg);
        }
        return topic;
    }

}
