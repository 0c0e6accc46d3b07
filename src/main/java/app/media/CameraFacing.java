/*
 * Enum of two camera directions, rear and front.
 */
package app.media;

public enum CameraFacing {

    REAR, FRONT;

    CameraFacing() {

    }
}
