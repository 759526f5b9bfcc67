/*
 * Declares no fields or methods, so instances carry no state or behaviour.
 */
package com.tellario.core.control;

public class Control {
}
