// Stand-in for the Getui push SDK (com.igexin.sdk), which no registry serves: the receipt of a command sent to the push service (this stand-in sends none).
package com.igexin.sdk.message;

public class GTCmdMessage {
}
