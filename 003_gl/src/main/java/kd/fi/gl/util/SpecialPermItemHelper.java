/*
 * Decides whether a user is exempted by an operation permission rule by checking three exception
 * lists: users named directly, roles granted to the user, and user groups the user belongs to.
 * Each check queries the rule's exception records by operationruleobj and returns as soon as a
 * match is found. One lazily created shared instance serves all callers and holds no state beyond
 * constants. Two further lookups read a rule record by id and the first enabled rule object for a
 * rule.
 */
package kd.fi.gl.util;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 检查用户是否在某特权规则的白名单（用户、角色、用户组）中
 */
public class SpecialPermItemHelper {
    /**
     * Created on the first call to getInstance and reused afterwards.
     */
    private static SpecialPermItemHelper instance;
    private static final String HARD_CODE_RULE_ID = "10YVY=EQ5WOD";
    private static final String DEFAULT_SELECTED_FIELD = "id";

    private SpecialPermItemHelper() {
    }

    /**
     * Synchronized so that concurrent first calls cannot build two instances.
     */
    public static synchronized SpecialPermItemHelper getInstance() {
        if (instance != null) {
            return instance;
        }

        instance = new SpecialPermItemHelper();

        return instance;
    }

    /**
     * 判断用户是否在指定规则的白名单中：
     * 用户白名单、用户所授角色白名单、用户所在用户组白名单，任一命中即返回true
     * @param userID
     * @param ruleID
     */
    public boolean checkUserHasTheSpecialPermItem(Long userID, String ruleID) {
        // ruleID is passed through unchanged, because the default rule id is applied only in
        // getActivePermController; userID must not be null, since the checks unbox it.
        return isCurUserInWhiteList(ruleID, userID);
    }

    /**
     * Returns the first perm_operationrule row with the given id, selecting only its rule field,
     * or null when there is none.
     */
    public DynamicObject getActivePermRuleController(String id) {
        QFilter idFilter = new QFilter("id", "=", id);
        DynamicObjectCollection doCollection = QueryServiceHelper.query("perm_operationrule", "rule", new QFilter[]{idFilter});

        if (doCollection.isEmpty()) {
            return null;
        }

        return doCollection.get(0);
    }

    public DynamicObject getActivePermController(String ruleID, String selectedField) {
        // A null rule id falls back to the constant rule id and a null field list to "id"; any
        // value that is given is trimmed.
        ruleID = ruleID == null ? HARD_CODE_RULE_ID : ruleID.trim();
        selectedField = selectedField == null ? DEFAULT_SELECTED_FIELD : selectedField.trim();
        QFilter idFilter = new QFilter("operationrule", "=", ruleID);
        QFilter enabledFilter = new QFilter("objenabled", "=", "1");
        // Only enabled rule objects (objenabled "1") count; when several match, the first returned
        // row is used.
        DynamicObjectCollection antiClosePeriodCollection = QueryServiceHelper.query("perm_operationruleobj", selectedField, new QFilter[]{idFilter, enabledFilter});

        if (antiClosePeriodCollection.isEmpty()) {
            return null;
        }

        return antiClosePeriodCollection.get(0);
    }

    private boolean isCurUserInWhiteList(String ruleID, Long curUserID) {
        // The || stops at the first list that matches, so the role and group queries run only when
        // the direct user list misses.
        if (isCurUserInWhiteUserList(ruleID, curUserID) || isCurUserInWhiteRoleList(ruleID, curUserID) || isCurUserInWhiteUserGroupList(ruleID, curUserID)) {
            return true;
        }

        return false;
    }

    private boolean isCurUserInWhiteRoleList(String ruleID, Long curUserID) {
        DynamicObjectCollection doc = QueryServiceHelper.query(getClass().getName(), "perm_exceptrole",
                null,
                new QFilter[]{new QFilter("operationruleobj", "=", ruleID)}, null);
        // 获取当前用户所授权的所有角色
        PermissionService permissionService = (PermissionService) ServiceFactory.getService(PermissionService.class);
        // All roles granted to the user are fetched once, then each exempted role's role.id is
        // looked up in that set.
        Set<String> roleSet = permissionService.getRolesByUser(curUserID);
        for (int i = 0; i < doc.size(); i++) {
            DynamicObject dObj = (DynamicObject) doc.get(i);
            String roleID = dObj.getString("role.id");
            // 开始查找
            if (roleSet.contains(roleID)) {
                return true;
            }
        }

        return false;
    }

    private boolean isCurUserInWhiteUserGroupList(String ruleID, Long curUserID) {
        QFilter ruleIDFilter = new QFilter("operationruleobj", "=", ruleID);
        // 获取所有的用户组，如果当前用户在某个用户组中，则具有权限
        DynamicObjectCollection userGroupIDs = QueryServiceHelper.query("perm_exceptusrgrp", "usergroup", new QFilter[]{ruleIDFilter});
        // Runs one bos_usergroupstaff query per exempted group and compares each member's user id
        // with curUserID; with three groups and the user only in the third, three queries run
        // before true is returned.
        for (DynamicObject userGroupID : userGroupIDs) {
            DynamicObjectCollection user2GroupRelationDOC = QueryServiceHelper.query("bos_usergroupstaff", "user", new QFilter[]{new QFilter("usergroup", "=", userGroupID.get("usergroup"))});
            // 对于当前用户组，如果找到某个用户ID为当前用户，则说明该用户可以进行操作
            for (DynamicObject relationDo : user2GroupRelationDOC) {
                if (curUserID.longValue() == relationDo.getLong("user")) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isCurUserInWhiteUserList(String ruleID, Long curUserID) {
        DynamicObjectCollection doc = QueryServiceHelper.query(getClass().getName(), "perm_exceptuser",
                null,
                new QFilter[]{new QFilter("operationruleobj", "=", ruleID)}, null);
        for (int i = 0; i < doc.size(); i++) {
            DynamicObject dObj = (DynamicObject) doc.get(i);
            Long userID = dObj.getLong("user.id");
            // Compared as primitive longs, so equal ids match even when the Long objects are
            // different instances.
            if (userID.longValue() == curUserID.longValue()) {
                return true;
            }
        }

        return false;
    }
}
