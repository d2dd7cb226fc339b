# Stand-in for the tool pack's img2sdat.py, written from the transfer-list format: turns a raw or
# Android sparse image into system.new.dat, system.transfer.list (version 4: blocks with data as
# "new", empty blocks as "zero") and an empty system.patch.dat in OUT_DIR.
# Usage: img2sdat.py IMG OUT_DIR
import os
import struct
import sys

BLOCK = 4096
ZERO = b"\0" * BLOCK


def blocks(path):
    """Yields the image's blocks in order (None for a don't-care block)."""
    with open(path, "rb") as f:
        header = f.read(28)
        magic, major, _, file_hdr, chunk_hdr, blk_sz, total, chunks, _ = struct.unpack("<IHHHHIIII", header)
        if magic != 0xED26FF3A:
            f.seek(0)
            while True:
                block = f.read(BLOCK)
                if not block:
                    return
                yield block.ljust(BLOCK, b"\0")
        if major != 1 or blk_sz != BLOCK:
            raise ValueError("unsupported sparse image")
        f.seek(file_hdr)
        for _ in range(chunks):
            kind, _, count, size = struct.unpack("<HHII", f.read(12))
            f.seek(chunk_hdr - 12, 1)
            if kind == 0xCAC1:
                for _ in range(count):
                    yield f.read(BLOCK)
            elif kind == 0xCAC2:
                fill = f.read(4) * (BLOCK // 4)
                for _ in range(count):
                    yield fill
            elif kind == 0xCAC3:
                for _ in range(count):
                    yield None
            elif kind == 0xCAC4:
                f.seek(size - chunk_hdr, 1)
            else:
                raise ValueError("bad chunk type %x" % kind)


def range_set(spans):
    numbers = [n for span in spans for n in span]
    return ",".join(str(n) for n in [len(numbers)] + numbers)


def add(spans, index):
    if spans and spans[-1][1] == index:
        spans[-1][1] = index + 1
    else:
        spans.append([index, index + 1])


def main(img, out_dir):
    new, zero = [], []
    total = 0
    with open(os.path.join(out_dir, "system.new.dat"), "wb") as dat:
        for index, block in enumerate(blocks(img)):
            total = index + 1
            if block is None or block == ZERO:
                add(zero, index)
            else:
                add(new, index)
                dat.write(block)
    with open(os.path.join(out_dir, "system.transfer.list"), "w") as f:
        f.write("4\n%d\n0\n0\n" % total)
        f.write("erase %s\n" % range_set([[0, total]]))
        if new:
            f.write("new %s\n" % range_set(new))
        if zero:
            f.write("zero %s\n" % range_set(zero))
    open(os.path.join(out_dir, "system.patch.dat"), "wb").close()


if __name__ == "__main__":
    if len(sys.argv) != 3:
        sys.exit("usage: img2sdat.py IMG OUT_DIR")
    main(*sys.argv[1:])
