/*
 * Names the gestures and editing states a touch handler can be in, starting from None.
 */
package com.lanlaza.collage.impl;

public enum TouchMode {
    None,
    FrameCreate,
    FrameClick,
    FrameSplit,
    FrameMove,
    FrameDelete,
    FrameEdit,
    SourceDragAndDrop,
    SourceMove,
    SourceEdit,
    Hit,
    Move,
    Scale,
    Zoom,
    Rotate,
    Back
}
