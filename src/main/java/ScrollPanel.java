/*
 * Paints the Item of one table cell. For the selected row, when the Item is wider than its column,
 * it runs a looping marquee: scrollDelta shifts the text 2 px per paint, and once the text's end
 * nears the right edge a second copy follows at a gap of scrollStep, which shrinks 7 px per paint.
 * The counters persist between paints until reset().
 */
import javax.microedition.lcdui.Graphics;

final class ScrollPanel {

    public int selectedRow;

    public Item[] items;

    public TableView table;

    /** X offset */
    public int scrollDelta;

    public int scrollStep;

    private int viewWidth;
	private int topLimit;

	private int scrollResetValue = 35;

    public ScrollPanel(int topLimit, int viewWidth)
    {
        this.scrollStep = scrollResetValue;

        this.topLimit = topLimit;
        this.viewWidth = viewWidth;
    }

    public final void reset() {
    	this.scrollStep = scrollResetValue;
    	this.scrollDelta = 0;
    }

    public final int paintItem(Graphics g, int x, int y, int row, int col, int align) {
        int endX = 0;
        int labelWidth = this.table.getColumnWidth(2);



        // if selected and the text overflows the column
        if ( row == selectedRow && this.items[row].getWidth() > this.table.getColumnWidth(col)  ) {
            endX =  this.items[row].drawShifted(g, this.scrollDelta, x, y, align);

            // horizontal scrolling
            if ( endX < viewWidth - scrollResetValue ) {
                this.items[row].drawShifted(g, 0, endX + this.scrollStep, y, align);
            }

            // scrolling speed
            if (endX <= viewWidth - labelWidth + 2) {
                this.scrollStep -= 7;
            }
            else {
                this.scrollDelta += 2;
            }

            // scrolling limit
            if (this.scrollStep <= 0) {
                this.scrollStep = scrollResetValue;
                this.scrollDelta = 0;
            }

        }
        else {
        	if (y < this.topLimit) {
        		this.items[row].draw(g, x, y, align);
        	}
        }

        return 0;
    }
}
