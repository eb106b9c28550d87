/*
 * True when the list is null or has no elements, so callers need no separate null check.
 */
package com.common.uitl;

import java.util.List;

public class ListUtiles {
    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
