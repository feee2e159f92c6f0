// Stand-in for PhotoEditorSDK's ViewType (com.ahmedadeltito.photoeditorsdk): the kind of view laid over the photo.
package com.ahmedadeltito.photoeditorsdk;

public enum ViewType {
    TEXT
}
