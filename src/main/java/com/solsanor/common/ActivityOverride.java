/*
 * Declares an empty public class with no fields or methods.
 */
package com.solsanor.common;

public class ActivityOverride {

}
