/*
 * Hands out 0 to size - 1 in random order, each exactly once per round, and refills and reshuffles
 * when a round is used up.
 */
package com.obvito.pics.recommend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShuffleBag {
    private final List<Integer> items = new ArrayList<>();
    private final int size;

    public ShuffleBag(int size) {
        this.size = size;
    }

    public int next() {
        if (items.isEmpty()) {
            for (int i = 0; i < size; i++) {
                items.add(i);
            }
            Collections.shuffle(items);
        }
        return items.remove(0);
    }
}
