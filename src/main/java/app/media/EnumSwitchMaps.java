/*
 * Abstract class with no members; it cannot be instantiated.
 */
package app.media;

public abstract class EnumSwitchMaps {

}
