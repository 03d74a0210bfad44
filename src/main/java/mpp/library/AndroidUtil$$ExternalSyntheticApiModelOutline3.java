/*
 * Declares an empty abstract class in mpp.library with no members.
 */
package mpp.library;

public abstract class AndroidUtil$$ExternalSyntheticApiModelOutline3 {}
