interface OpcodeSizeTable {
    /**
     * Operand bytes of script opcodes 100 to 115, indexed by opcode - 100, which Script.opcodeSize
     * skips after each op. Each size is what Script's own case reads: 102 reads 4, 103 2, 104 5,
     * 105 6, 106 8, 107 22, 112 10 and 115 4; the other opcodes take none.
     */
    int[] sizes = { 0, 0, 4, 2, 5, 6, 8, 22, 0, 0, 0, 0, 10, 0, 0, 4 };
}
