package com.elvalio.itelmobiledialer.util;

import java.util.HashMap;

/**
 * Number to contact name. HashMap-based because a contact may have no name (null value).
 */
public class ContactMap<K, V> extends HashMap<K, V> {
}
