package com.bririlia.daniubiji.model;

import java.util.List;

import net.vvakame.util.jsonpullparser.annotation.JsonModel;

/**
 * users holds one FollowUserParser result per object element. The field is package-private, so
 * classes in the same package can set it directly.
 */
@JsonModel(decamelize = true, treatUnknownKeyAsError = false)
public class UserList {

	List users;

	public List getUsers() {
		return users;
	}

	public void setUsers(List users) {
		this.users = users;
	}
	
}
