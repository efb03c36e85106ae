package ixmelor.com.common.ble;

import java.util.UUID;

/**
 * The padlock's UART service: the app writes commands to TX and the padlock notifies its replies
 * on RX.
 */
public class LockDefinedUUIDs {

    public static class Services {
        public static final UUID UART_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    }

    public static class Characteristic {
        public static final UUID TX = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
        public static final UUID RX = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    }
}
