/*
 * Immutable value of four network flags, with equality, hashing and string form all based on every
 * field.
 */
package app.network;

public final class NetworkState {
    public final boolean isConnected;
    public final boolean isValidated;
    public final boolean isMetered;
    public final boolean isNotRoaming;

    public NetworkState(boolean isConnected, boolean isValidated, boolean isMetered, boolean isNotRoaming) {
        this.isConnected = isConnected;
        this.isValidated = isValidated;
        this.isMetered = isMetered;
        this.isNotRoaming = isNotRoaming;
    }

    /**
     * Two states are equal only when all four flags match; null or any other type is unequal
     * because instanceof fails on it.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NetworkState)) {
            return false;
        }
        NetworkState state = (NetworkState) other;
        if (this.isConnected != state.isConnected) {
            return false;
        }
        if (this.isValidated != state.isValidated) {
            return false;
        }
        if (this.isMetered != state.isMetered) {
            return false;
        }
        return this.isNotRoaming == state.isNotRoaming;
    }

    /**
     * Folds the flags into base-31 digits of 0 or 1, so all-true gives ((1*31+1)*31+1)*31+1 =
     * 30784 and all-false gives 0; equal states always hash alike.
     */
    @Override
    public final int hashCode() {
        int result = this.isConnected ? 1 : 0;
        result = result * 31 + (this.isValidated ? 1 : 0);
        result = result * 31 + (this.isMetered ? 1 : 0);
        return result * 31 + (this.isNotRoaming ? 1 : 0);
    }

    /**
     * Fields appear in declaration order, e.g. NetworkState(isConnected=true, isValidated=false,
     * isMetered=true, isNotRoaming=true).
     */
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("NetworkState(isConnected=");
        sb.append(this.isConnected);
        sb.append(", isValidated=");
        sb.append(this.isValidated);
        sb.append(", isMetered=");
        sb.append(this.isMetered);
        sb.append(", isNotRoaming=");
        sb.append(this.isNotRoaming);
        sb.append(")");
        return sb.toString();
    }
}
