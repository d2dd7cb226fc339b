# Stand-in for the tool pack's sdat2img.py, written from the transfer-list format: rebuilds a raw
# image from system.transfer.list and system.new.dat ("new" ranges take the next blocks of the
# .dat; "zero" and "erase" ranges read as zeros). Usage: sdat2img.py LIST NEW_DAT OUT_IMG
import sys

BLOCK = 4096


def ranges(text):
    # "4,0,2,5,6" is a count followed by [start, end) pairs: blocks 0-1 and 5.
    numbers = [int(n) for n in text.split(",")]
    if numbers[0] != len(numbers) - 1 or numbers[0] % 2:
        raise ValueError("bad range set: " + text)
    return list(zip(numbers[1::2], numbers[2::2]))


def main(list_file, new_dat, out_img):
    with open(list_file) as f:
        lines = f.read().split("\n")
    version = int(lines[0])
    total = int(lines[1])
    commands = lines[4:] if version >= 2 else lines[2:]
    with open(new_dat, "rb") as data, open(out_img, "wb") as out:
        for line in commands:
            if not line.strip():
                continue
            op, arg = line.split(" ", 1)
            if op == "new":
                for start, end in ranges(arg):
                    out.seek(start * BLOCK)
                    chunk = data.read((end - start) * BLOCK)
                    if len(chunk) != (end - start) * BLOCK:
                        raise ValueError("system.new.dat is too short")
                    out.write(chunk)
            elif op in ("zero", "erase"):
                for start, end in ranges(arg):
                    out.seek(start * BLOCK)
                    out.write(b"\0" * ((end - start) * BLOCK))
            else:
                raise ValueError("unsupported command: " + op)
        out.truncate(total * BLOCK)


if __name__ == "__main__":
    if len(sys.argv) != 4:
        sys.exit("usage: sdat2img.py LIST NEW_DAT OUT_IMG")
    main(*sys.argv[1:])
