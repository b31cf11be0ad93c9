// Stand-in for the SDK's face-detection plug-in interface.
package com.lanlaza.nexeditorsdk.module;

public interface nexFaceDetectionProvider {
    String uuid();
}
