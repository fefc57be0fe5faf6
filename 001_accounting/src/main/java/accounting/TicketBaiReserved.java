package accounting;

/**
 * Empty package-private class; it declares no members and is visible only in accounting.
 */
class TicketBaiReserved {
}
