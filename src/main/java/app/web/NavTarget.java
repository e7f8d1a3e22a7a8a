/*
 * Defines three constants, AUTH, BIFOCAL and CLIENT, as the possible navigation targets.
 */
package app.web;

public enum NavTarget {
    AUTH,
    BIFOCAL,
    CLIENT
}
