/*
 * Declares a class with no fields or methods, so it carries no state.
 */
package it.symeno.bean;

public class Apk {

}
