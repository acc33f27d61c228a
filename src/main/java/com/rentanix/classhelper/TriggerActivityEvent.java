/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.rentanix.classhelper;

public class TriggerActivityEvent{
}
