/*
 * Holds an ordered pile of Cards in a fixed 30-slot array whose slot 0 is a placeholder made with
 * the chain, so most loops start at 1 and items[count - 1] is the top. Cards move between chains
 * through addAll, splitFrom and removeLast, and a chain may link a child chain drawn below it,
 * forming a nested stack that drawItems and hasLocked walk recursively. measureHeight and offsetOf
 * repeat drawItems's vertical spacing, so the three must change together.
 */
import javax.microedition.lcdui.Graphics;

public class ItemChain
{

    Card[] items;
    /**
     * Used slots including the placeholder, so an empty chain has count 1 and count never drops
     * below that.
     */
    int count;
    /**
     * When set, every face-up card below the top gets the 10 px step, not only the first.
     */
    boolean collapsed;
    public ItemChain child;

    public ItemChain()
    {
        this.items = new Card[30];
        this.items[0] = new Card(this);
        this.count = 1;
        this.child = null;
        this.collapsed = false;
    }

    public void addItem(Card item)
    {
        if (item == null)
        {
            return;
        }
        // The item's pile is pointed at this chain; with no capacity check, the 30th add writes
        // items[30] and throws ArrayIndexOutOfBoundsException.
        item.pile = this;
        this.items[this.count++] = item;
    }

    public void addAll(ItemChain chain)
    {
        if (chain == null)
        {
            return;
        }
        // Copies from index 1 so the other chain's placeholder is not taken; the source keeps its
        // count and entries.
        for (int i = 1; i < chain.count; ++i)
        {
            this.addItem(chain.items[i]);
        }
    }

    public Card removeLast()
    {
        int last = this.count;
        // Clamped at 1, so on an empty chain the placeholder in slot 0 is returned and stays; e.g.
        // count 3 returns items[2] and leaves count 2.
        this.count = Math.max(1, --this.count);
        return this.items[last - 1];
    }

    public Card firstPending()
    {
        for (int i = 1; i < this.count; ++i)
        {
            if (!this.items[i].faceDown)
            {
                return this.items[i];
            }
        }
        return null;
    }

    public int countPending()
    {
        int pending = 0;
        for (int i = 1; i < this.count; ++i)
        {
            if (!this.items[i].faceDown)
            {
                ++pending;
            }
        }
        return pending;
    }

    public int indexOf(Card card)
    {
        for (int i = 1; i < this.count; ++i)
        {
            // The search starts at 1, so the placeholder never matches; -1 means not found.
            if (this.items[i].equals(card))
            {
                return i;
            }
        }
        return -1;
    }

    public ItemChain splitFrom(Card card)
    {
        // card must be in the chain; it and everything above move in order to the new chain and
        // count is cut to its index, e.g. index 2 of count 5 moves items 2 to 4 and leaves count
        // 2.
        int index = this.indexOf(card);
        ItemChain chain = new ItemChain();
        for (int i = index; i < this.count; ++i)
        {
            chain.addItem(this.items[i]);
        }
        this.count = index;
        return chain;
    }

    /**
     * Lays cards out downward: face-down cards advance 5 px, the first face-up card 10 px and
     * later face-up ones 5 px (10 px when collapsed); the top card is painted last with style 1 at
     * the summed offset.
     */
    private void drawItems(int startIdx, Graphics g, int x, int y)
    {
        int yOff = 0;
        if (this.count > 1)
        {
            boolean firstFaceUp = false;
            for (int i = startIdx; i < this.count - 1; ++i)
            {
                Card item = this.items[i];
                if (item.faceDown)
                {
                    item.paint(g, x, y + yOff, 3);
                    yOff += 5;
                }
                else if (this.collapsed)
                {
                    item.paint(g, x, y + yOff, 2);
                    yOff += 10;
                }
                else if (!firstFaceUp)
                {
                    firstFaceUp = true;
                    item.paint(g, x, y + yOff, 2);
                    yOff += 10;
                }
                else
                {
                    item.paint(g, x, y + yOff, 3);
                    yOff += 5;
                }
            }
            this.items[this.count - 1].paint(g, x, y + yOff, 1);
        }
        else
        {
            // With count 1 the placeholder in slot 0 is what gets painted.
            this.items[this.count - 1].paint(g, x, y, 1);
        }
        if (this.child != null)
        {
            // The child starts 20 px below the top card's y, which is the card height minus a 2 px
            // overlap.
            this.child.drawChain(g, x, y + yOff + Card.CARD_HEIGHT - 2);
        }
    }

    public void drawChain(Graphics g, int x, int y)
    {
        this.drawItems(1, g, x, y);
    }

    public void drawLast(Graphics g, int x, int y)
    {
        if (this.child != null)
        {
            this.items[this.count - 1].paint(g, x, y, 1);
            // The child's top card is painted 2 px lower, over this chain's top card.
            this.child.items[this.child.count - 1].paint(g, x, y + 2, 1);
        }
        else
        {
            this.items[this.count - 1].paint(g, x, y, 1);
        }
    }

    public void setAllLocked(boolean locked)
    {
        for (int i = 0; i < this.count; ++i)
        {
            // Starts at 0, so the placeholder's flag is set too; the child chain is not touched.
            this.items[i].selected = locked;
        }
    }

    public void setLockedFrom(Card card, boolean locked)
    {
        for (int i = this.indexOf(card); i < this.count; ++i)
        {
            this.items[i].selected = locked;
        }
        this.items[this.count - 1].selected = locked;
    }

    public void setLastLocked(boolean locked)
    {
        this.items[this.count - 1].selected = locked;
    }

    public boolean hasLocked()
    {
        for (int i = 0; i < this.count; ++i)
        {
            if (this.items[i].selected)
            {
                return true;
            }
        }
        // Recurses down the child links, so a flag anywhere in the nested stack counts.
        if (this.child != null)
        {
            if (this.child.hasLocked())
            {
                return true;
            }
        }
        return false;
    }

    public ItemChain splitChild(Card card)
    {
        // The cut-off part becomes the child, replacing any earlier child link.
        this.child = this.splitFrom(card);
        return this.child;
    }

    public ItemChain wrapLast()
    {
        ItemChain chain = new ItemChain();
        // On an empty chain this wraps the placeholder itself, since removeLast then returns slot
        // 0.
        Card last = this.removeLast();
        chain.addItem(last);
        this.child = chain;
        return chain;
    }

    /**
     * Mirrors drawItems: with cards 1 and 2 face-down and 3 face-up under the top, the height is 5
     * + 5 + 10 + CARD_HEIGHT; the child chain is not included.
     */
    public int measureHeight()
    {
        int height = 0;
        if (this.count > 1)
        {
            int idx;
            for (idx = 1; idx < this.count - 1 && this.items[idx].faceDown; ++idx)
            {
                height += 5;
            }
            // The first card after the face-down run gets 10 px, like the first face-up card in
            // drawItems.
            if (idx != this.count - 1)
            {
                height += 10;
                ++idx;
            }
            while (idx < this.count - 1 && !this.items[idx].faceDown)
            {
                height += this.collapsed ? 10 : 5;
                ++idx;
            }
            height += Card.CARD_HEIGHT;
        }
        else
        {
            height = Card.CARD_HEIGHT;
        }
        return height;
    }

    /**
     * The card's own step is added before the match, so the result is where the next card starts:
     * in the measureHeight example card 2 gives 10, while the top card or a missing card gives the
     * full height.
     */
    public int offsetOf(Card card)
    {
        int height = 0;
        if (this.count > 1)
        {
            int idx;
            for (idx = 1; idx < this.count - 1 && this.items[idx].faceDown; ++idx)
            {
                height += 5;
                if (this.items[idx].equals(card))
                {
                    return height;
                }
            }
            if (idx != this.count - 1)
            {
                height += 10;
                if (this.items[idx].equals(card))
                {
                    return height;
                }
                ++idx;
            }
            while (idx < this.count - 1 && !this.items[idx].faceDown)
            {
                height += this.collapsed ? 10 : 5;
                if (this.items[idx].equals(card))
                {
                    return height;
                }
                ++idx;
            }
            height += Card.CARD_HEIGHT;
        }
        else
        {
            height = Card.CARD_HEIGHT;
        }
        return height;
    }
}
