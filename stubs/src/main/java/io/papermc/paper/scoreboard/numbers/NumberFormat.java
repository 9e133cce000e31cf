// Stand-in for the Paper server API: only what LotN calls.
package io.papermc.paper.scoreboard.numbers;

/** How a score's number shows beside its line; blank hides it. */
public interface NumberFormat {
    static NumberFormat blank() {
        return Blank.INSTANCE;
    }

    enum Blank implements NumberFormat {
        INSTANCE
    }
}
