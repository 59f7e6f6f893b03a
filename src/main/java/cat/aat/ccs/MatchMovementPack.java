/*
 * Holds two MatchMovement references, pre and post; the one-argument constructor fills only pre.
 */
package cat.aat.ccs;

public class MatchMovementPack {
    MatchMovement pre;
    MatchMovement post;

    MatchMovementPack(){}

    MatchMovementPack(MatchMovement preMov) {
        this.pre = preMov;
    }
}
