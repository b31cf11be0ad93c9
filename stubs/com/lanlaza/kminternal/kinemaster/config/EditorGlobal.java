// Stand-in for the engine's static access point to the shared editor.
package com.lanlaza.kminternal.kinemaster.config;

import com.lanlaza.kminternal.nexvideoeditor.NexEditor;

public class EditorGlobal {
    public static NexEditor getEditor() {
        return KineMasterSingleTon.getApplicationInstance().getEditor();
    }
}
