/*
 * A callback pair that marks the start and end of a send.
 */
package com.raltanor.fancyhome.service;

public interface SendBroadcastListenter
{

    public void beginSend();

    public void endSend();

}
