/*
 * Empty package-private class in the sequences package, declaring no members.
 */
package sequences;

class Placeholder {
}
