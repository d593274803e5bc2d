/*
 * Builds a Group from a JSON object whose "data" member holds the group fields plus a "members"
 * and an "invite" array. Members and invitees share one list, told apart by the invite flag, and
 * each uid is the MD5 of that entry's email. A JSON error is printed and the partly filled Group
 * is returned instead of being thrown.
 */
package net.cynefen.ares.chat.http.parser;

import java.util.ArrayList;
import java.util.List;

import net.cynefen.ares.chat.model.Group;
import net.cynefen.ares.chat.model.GroupMember;
import net.cynefen.ares.framework.util.Md5Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupJsonParser {

    public static Group parserGroup(JSONObject obj) {
        Group group = new Group();
        try {
            JSONObject dataObj = obj.getJSONObject("data");
            group.setGid(dataObj.getString("gid"));
            group.setName(dataObj.getString("name"));
            String avatar = dataObj.getString("avatar");
            // A JSON null avatar comes back from getString as the text "null", so it is stored as
            // an empty string.
            if ("null".equals(avatar)) {
                avatar = "";
            }
            group.setAvatar(avatar);
            // Scaled by 1000 as a long, for example 1500 becomes 1500000, so large values do not
            // overflow an int.
            group.setCreatetime(dataObj.getLong("createtime") * 1000);
            group.setCreator(dataObj.getString("creator"));
            group.setRename(dataObj.getInt("rename"));
            JSONArray members = dataObj.optJSONArray("members");
            // Without a members array the group is returned with no member list set, and invite is
            // never read.
            if (members == null){
                return group;
            }
            List<GroupMember> groupMemberList = new ArrayList<>();
            for (int i = 0; i < members.length(); i++) {
                JSONObject memberObj = members.getJSONObject(i);
                GroupMember groupMember = new GroupMember();
                String email = memberObj.getString("email");
                groupMember.setUid(Md5Utils.getMd5(email));
                groupMember.setEmail(email);
                groupMember.setInvite(false);
                // True only when is_admin equals 1; a missing key reads as 0, giving false.
                groupMember.setAdmin(memberObj.optInt("is_admin") == 1);
                groupMemberList.add(groupMember);
            }

            // Unlike members, invite is read with getJSONArray, so a missing array throws. The
            // catch then returns the group without the members already parsed.
            JSONArray inviteArray = dataObj.getJSONArray("invite");
            for (int i = 0; i < inviteArray.length(); i++) {
                JSONObject inviteObj = inviteArray.getJSONObject(i);
                GroupMember groupMember = new GroupMember();
                String email = inviteObj.getString("email");
                groupMember.setUid(Md5Utils.getMd5(email));
                groupMember.setEmail(email);
                groupMember.setInvite(true);
                groupMemberList.add(groupMember);
            }
            group.setMembers(groupMemberList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return group;
    }
}
