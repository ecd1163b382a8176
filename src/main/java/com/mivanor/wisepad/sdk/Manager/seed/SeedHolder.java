/*
 * Final class whose constructor takes a random source, a size and a token.
 */
package com.mivanor.wisepad.sdk.Manager.seed;

import java.util.Random;

public final class SeedHolder {
  public SeedHolder(Random random, int size, String token) {
        }
}
