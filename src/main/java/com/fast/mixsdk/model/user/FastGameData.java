/*
 * A game's role data for submitGameData. dataType tells the occasion of the report; 3 marks a
 * report made at role login.
 */
package com.fast.mixsdk.model.user;

/**
 * A mutable bean with no checks; strings stay null and numbers 0 until set, so a report that never
 * calls setDataType carries 0, not the role-login value 3.
 */
public class FastGameData {

    private int dataType;
    private String serverId;
    private String serverName;
    private String roleId;
    private String roleName;
    /**
     * Levels are kept as strings, so "10" and "010" stay distinct and no numeric range is checked.
     */
    private String roleLevel;
    private String vipLevel;
    /**
     * A long, so power values past 2147483647, the int limit, still fit.
     */
    private long power;
    /**
     * Nothing requires the party fields; left unset they stay null.
     */
    private String partyId;
    private String partyName;

    public int getDataType() {
        return dataType;
    }

    /**
     * Any int is accepted; only 3 has a meaning stated for this type, a report made at role login.
     */
    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getVipLevel() {
        return vipLevel;
    }

    public void setVipLevel(String vipLevel) {
        this.vipLevel = vipLevel;
    }

    public long getPower() {
        return power;
    }

    public void setPower(long power) {
        this.power = power;
    }

    public String getPartyId() {
        return partyId;
    }

    public void setPartyId(String partyId) {
        this.partyId = partyId;
    }

    public String getPartyName() {
        return partyName;
    }

    public void setPartyName(String partyName) {
        this.partyName = partyName;
    }
}
