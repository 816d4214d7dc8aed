/*
 * Holds the name of the rule administrators' ACL.
 */
package com.talrero.ruleservice.blaze;

public interface Constants {
	public static final String BLAZE_ADMIN_ACL = "BlazeRuleAdministrators";
}
