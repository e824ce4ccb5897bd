package com.beltatra.model;

/**
 * One signed-in client of a user: what kind of client, on which OS, in which state. The numbers
 * are the ones the servers send ("C", "O", "S"); an unknown number reads as the first constant.
 */
public class UserPresence {

    /**
     * Higher values are more present; contact lists sort on them.
     */
    public enum StateType {
        OFFLINE(0), HIDDEN(1), ONLINE(2);

        private final int value;

        StateType(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        public static StateType valueOf(int value) {
            for (StateType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return OFFLINE;
        }
    }

    public enum OsType {
        UNKNOWN(0), ANDROID(1), IOS(2), WINDOWS(3), MAC(4);

        private final int value;

        OsType(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        public static OsType valueOf(int value) {
            for (OsType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * This app signs in as MOBILE (ClientType=1).
     */
    public enum ClientType {
        PC(0), MOBILE(1);

        private final int value;

        ClientType(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        public static ClientType valueOf(int value) {
            for (ClientType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return PC;
        }
    }

    private StateType stateType = StateType.OFFLINE;
    private OsType osType = OsType.UNKNOWN;
    private ClientType clientType = ClientType.PC;

    public StateType getStateType() {
        return stateType;
    }

    public void setStateType(StateType stateType) {
        this.stateType = stateType;
    }

    public OsType getOsType() {
        return osType;
    }

    public void setOsType(OsType osType) {
        this.osType = osType;
    }

    public ClientType getClientType() {
        return clientType;
    }

    public void setClientType(ClientType clientType) {
        this.clientType = clientType;
    }
}
