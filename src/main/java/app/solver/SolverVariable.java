package app.solver;

import java.util.Arrays;

public class SolverVariable implements Comparable {
    public static int sCounter = 1;
    public boolean inUse;
    public float value;
    public int sortKey = -1;
    public int position = -1;
    public int kind = 0;
    public boolean isFinal = false;
    public float[] strength = new float[9];
    public float[] deltas = new float[9];
    public SolverRow[] clients = new SolverRow[16];
    public int clientCount = 0;

    public int flags = 0;
    public int type;

    public SolverVariable(int type) {
        this.type = type;
    }

    @Override
    public int compareTo(Object o) {
        // Orders ascending by sortKey; a variable that was never assigned a key has -1.
        return this.sortKey - ((SolverVariable) o).sortKey;
    }

    /**
     * A row is stored at most once, so adding it again does nothing. When the array is full its
     * capacity doubles, for example from 16 to 32.
     */
    public final void addClient(SolverRow solverRow) {
        for (int i = 0; i < clientCount; i++) {
            if (clients[i] == solverRow) {
                return;
            }
        }
        if (clientCount >= clients.length) {
            SolverRow[] left = clients;
            SolverRow[] right = Arrays.copyOf(left, left.length * 2);
            clients = right;
        }
        clients[clientCount] = solverRow;
        clientCount++;
    }

    /**
     * Only the first match is removed. Later entries shift left one slot so the list stays packed
     * and in order. A row that is not present leaves the list unchanged.
     */
    public final void removeClient(SolverRow solverRow) {
        int clientCount = this.clientCount;
        for (int i = 0; i < clientCount; i++) {
            if (this.clients[i] == solverRow) {
                while (true) {
                    if (i >= clientCount - 1) {
                        break;
                    }
                    SolverRow[] solverRowArr = this.clients;
                    solverRowArr[i] = solverRowArr[i + 1];
                    i++;
                }
                this.clientCount--;
                return;
            }
        }
    }

    /**
     * Nulls the used client slots so the rows they hold can be released. Type goes back to 5 and
     * deltas are zeroed.
     */
    public void reset() {
        this.type = 5;
        this.kind = 0;
        this.sortKey = -1;
        this.position = -1;
        this.value = 0.0f;
        this.isFinal = false;
        int i = this.clientCount;
        for (int i2 = 0; i2 < i; i2++) {
            this.clients[i2] = null;
        }
        this.clientCount = 0;
        this.flags = 0;
        this.inUse = false;
        Arrays.fill(this.deltas, 0.0f);
    }

    /**
     * value and isFinal are set before the clients are told, so each row reads the final value.
     * Afterwards the client list is emptied, because every row has already been updated.
     */
    public void setFinalValue(LinearSystem linearSystem, float value) {
        this.value = value;
        this.isFinal = true;
        int i = this.clientCount;
        this.position = -1;
        for (int i2 = 0; i2 < i; i2++) {
            this.clients[i2].updateFromFinal(linearSystem, this, false);
        }
        this.clientCount = 0;
    }

    /**
     * Every current client is asked to remove itself, and the list is then emptied whatever the
     * rows did.
     */
    public final void clearClients(LinearSystem linearSystem, SolverRow solverRow) {
        int i = this.clientCount;
        for (int i2 = 0; i2 < i; i2++) {
            this.clients[i2].removeFromSystem(linearSystem, solverRow, false);
        }
        this.clientCount = 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("");
        sb.append(this.sortKey);
        return sb.toString();
    }
}
