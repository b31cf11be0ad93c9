/*
 * Item definition exposing intrinsic width and height, transition offset and overlap, and its
 * parameter definitions.
 */
package com.lanlaza.app.common.nexasset.assetpackage;

import java.util.List;

public interface XMLItemDef {

    int getIntrinsicHeight();

    int getIntrinsicWidth();

    List<ItemParameterDef> getParameterDefinitions();

    int getTransitionOffset();

    int getTransitionOverlap();
}
