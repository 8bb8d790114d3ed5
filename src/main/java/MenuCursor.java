/**
 * A cursor over a grid of rows x columns whose cells hold values, filled in row order by add.
 * update reads the keys: mode 0 moves in the grid and stops at its edges, mode 1 walks a list that
 * wraps around and mode 2 walks a list that stops at its ends; the lists take any arrow.
 */
public final class MenuCursor {
    private int rows;
    private int cols;
    private int row;
    private int col;
    private int[] cells = new int[0];
    private int count;

    /**
     * Empties the cells; the cursor stays where it was, within the new size.
     */
    public void setSize(int rows, int cols) {
        this.rows = rows;
        this.cols = cols;
        cells = new int[rows * cols];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = -1;
        }
        count = 0;
        // Clamped to the new size; with zero rows or columns the cursor goes to 0.
        row = Math.max(0, Math.min(row, rows - 1));
        col = Math.max(0, Math.min(col, cols - 1));
    }

    public void reset() {
        row = 0;
        col = 0;
    }

    /**
     * Returns -1 when confirmed, -2 on cancel, -3 when the cursor moved and 0 otherwise.
     */
    public int update(int mode) {
        // 20608 is fire, the left soft key and key 5 (16384 + 4096 + 128); confirm is tested
        // first, so pressing both confirms.
        if (Input.isPressed(20608)) {
            Input.clear();
            return -1;
        }
        // 40960 holds the right soft key (8192) and bit 32768.
        if (Input.isPressed(40960)) {
            Input.clear();
            return -2;
        }
        int index = getIndex();
        if (mode == 0) {
            if (Input.isPressed(1) && row > 0) row--;
            if (Input.isPressed(2) && row < rows - 1) row++;
            if (Input.isPressed(4) && col > 0) col--;
            if (Input.isPressed(8) && col < cols - 1) col++;
        } else {
            int size = rows * cols;
            // Up or left steps back, down or right forward; a back key wins when both are pressed.
            int next = index + (Input.isPressed(1 | 4) ? -1 : Input.isPressed(2 | 8) ? 1 : 0);
            if (mode == 1 && size > 0) {
                // Adding size before the remainder keeps it from going negative: from index 0 a
                // step back goes to size - 1.
                next = (next + size) % size;
            }
            // Mode 2 ignores a step off either end, and an empty grid never divides by zero
            // columns.
            if (next >= 0 && next < size) {
                row = next / cols;
                col = next % cols;
            }
        }
        // Presses are used up here, so a press moves at most one cell.
        Input.clear();
        return getIndex() != index ? -3 : 0;
    }

    public int getIndex() {
        return row * cols + col;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return col;
    }

    public void add(int value) {
        if (count < cells.length) {
            // Values beyond rows x cols are dropped.
            cells[count++] = value;
        }
    }

    /**
     * The value in a cell, or -1 for an empty cell or one outside the grid.
     */
    public int getCell(int r, int c) {
        if (r < 0 || r >= rows || c < 0 || c >= cols) {
            return -1;
        }
        return cells[r * cols + c];
    }

    public int getSelectedValue() {
        return getCell(row, col);
    }
}
