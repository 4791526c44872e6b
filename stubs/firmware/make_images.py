#!/usr/bin/env python3
"""STAND-IN data: makes the firmware server stand-in's images, in the current OTA image format:
magic 12 34, CRC32 (big-endian) of everything from offset 6, page alignment (short), the size
of the records (int), then records of a 2-byte tag, a 4-byte length and the data: tag 0 the
version, tag 2 a description, tag 3 the stand-in's firmware body."""
import struct, sys, zlib, os

def image(version):
    records = b''
    for tag, data in ((0, ('truconnect-' + version).encode()),
                      (2, b'Stand-in firmware image'),
                      (3, bytes((i * 7 + len(version)) & 0xFF for i in range(300)))):
        records += struct.pack('>hi', tag, len(data)) + data
    tail = struct.pack('>hi', 256, len(records)) + records
    return b'\x12\x34' + struct.pack('>I', zlib.crc32(tail) & 0xFFFFFFFF) + tail

folder = os.path.dirname(os.path.abspath(__file__))
for version in sys.argv[1:] or ['sfx-1.7.0.1', 'sfx-1.7.1.0', 'sfx-1.7.2.0']:
    with open(os.path.join(folder, 'truconnect-%s.bin' % version), 'wb') as f:
        f.write(image(version))
