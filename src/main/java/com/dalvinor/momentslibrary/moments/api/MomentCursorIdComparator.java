/*
 * Orders moments ascending by cursorId for InsertMomentsTask's sort.
 */
package com.dalvinor.momentslibrary.moments.api;

import java.util.Comparator;

import com.dalvinor.momentslibrary.moments.model.Moment;

final class MomentCursorIdComparator implements Comparator {
    final InsertMomentsTask task;

    MomentCursorIdComparator(InsertMomentsTask task) {
        this.task = task;
    }

    @Override
    public final int compare(Object first, Object second) {
        Moment firstMoment = (Moment)first;
        Moment secondMoment = (Moment)second;
        // Returns 1, -1 or 0 by comparison instead of subtraction, so a long difference is never
        // cast to int and cannot flip sign. For example, cursorIds 5 and 3 give 1, which puts 3
        // first.
        return firstMoment.cursorId > secondMoment.cursorId?1:(secondMoment.cursorId > firstMoment.cursorId?-1:0);
    }
}
