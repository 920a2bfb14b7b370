/*
 * Empty final class with no fields, methods or constructors declared.
 */
package ch.inss.aimobile;

public final class AIMobileApp_ComponentTreeDeps {
}
