/*
 * Declares an empty package-private class with no members.
 */
package accounting;

class ReportPlaceholder
{
}
