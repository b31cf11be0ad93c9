package com.lanlaza.app.common.nexasset.assetpackage;

/**
 * One user-settable parameter of an XML-defined item.
 */
public class ItemParameterDef {
}
