package com.zenronix.cfc.ability.api;

/**
 * Stand-in for the config centre's API jar (CFC ability services), with the members the plugin uses.
 */
public interface CfcEncodedRuleQryDetailAbilityService {

}
