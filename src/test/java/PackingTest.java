/*
 * Checks that setting one packed bit field leaves its neighbours intact, how split treats empty
 * fields and the prefix, and which key byte xorEncode uses.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Bit packing of the icons and the protocol's split and XOR framing. */
public class PackingTest {

	@Test
	public void packedIconFieldsKeepTheirNeighbours() {
		PackedIcon icon = new PackedIcon();
		icon.setWidth(63);
		icon.setHeight(17);
		icon.setOffsetY(31);
		// Rewriting the width after the other fields shows that each setter changes only its own
		// bits.
		icon.setWidth(5);
		assertEquals(5, icon.getWidth());
		assertEquals(17, icon.getHeight());
		assertEquals(31, icon.getOffsetY());
		// Replaces the low ten bits of -1 with 5 and keeps every other bit set.
		assertEquals(~0x3FF | 5, PackedIcon.pack(-1, 5, 0, 10));
	}

	@Test
	public void spriteCellFieldsKeepTheirNeighbours() {
		SpriteCell cell = new SpriteCell();
		cell.setWidth(63);
		cell.setHeight(9);
		cell.setSubOffsetY(31);
		cell.setWidth(2);
		assertEquals(2, cell.getWidth());
		assertEquals(9, cell.getHeight());
		assertEquals(31, cell.getSubOffsetY());
		// Here the field is six bits wide, starting at bit 6.
		assertEquals(~0xFC0 | 5 << 6, SpriteCell.packBits(-1, 5, 6, 6));
	}

	@Test
	public void splitKeepsEmptyFieldsAndPutsThePrefixFirst() {
		assertArrayEquals(new String[] { "a", "", "b" }, NetRequest.split("", "a,,b", ','));
		assertArrayEquals(new String[] { "CMD", "x", "y" }, NetRequest.split("CMD", "x\034y", '\034'));
	}

	@Test
	public void xorEncodeTakesTheLowKeyByteOrTheHighOneWhenItIsZero() {
		SocketRequest request = new SocketRequest(0, 99, "socket://localhost:1", "", null);
		// The key is byte 1, here 2, applied from offset 2 onward; in the second array byte 1 is
		// 0, so byte 0, which is 3, is used instead.
		assertArrayEquals(new byte[] { 1, 2, 4 ^ 2, 5 ^ 2 }, request.xorEncode(new byte[] { 1, 2, 4, 5 }, 2));
		assertArrayEquals(new byte[] { 3, 0, 4 ^ 3 }, request.xorEncode(new byte[] { 3, 0, 4 }, 2));
	}
}
