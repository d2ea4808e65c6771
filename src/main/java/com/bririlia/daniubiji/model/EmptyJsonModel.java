/*
 * Declares no fields; because unknown keys are not treated as errors, every key of a parsed object
 * is ignored.
 */
package com.bririlia.daniubiji.model;

import net.vvakame.util.jsonpullparser.annotation.JsonModel;

@JsonModel(decamelize = true, treatUnknownKeyAsError = false)
public class EmptyJsonModel {

}
