/*
 * Holds one parsed TLV element as hex strings, with nested elements when constructed.
 */
package com.mivanor.wisepad.sdk.crypto;

import java.util.List;

public final class TlvNode
{

    public String tag;
    public String length;
    public String value;
    public boolean constructed;
    public List<TlvNode> children;
}
