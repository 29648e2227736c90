/*
 * Declares a class with no fields or methods, so it carries no state.
 */
package it.symeno.utils;

public class MyParser {

}
