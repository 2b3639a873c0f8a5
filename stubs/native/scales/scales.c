/*
 * Stand-in for the scale vendors' libraries that the balance package loads with JNA:
 * Toledo P05 (vendor\balance\toledo\P05), Elgin E1_Balanca (vendor\balance\elgin\E1_Balanca),
 * Urano LePeso (vendor\balance\urano\LePeso) and Filizola PcScale (vendor\balance\filizola\PcScale).
 * No scale is attached: the weight on the plate is read, in grams, from the environment variable
 * SCALE_WEIGHT (unset means an empty plate) and answered in the format each caller parses.
 * Only the functions the Java code calls are exported.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static int opened;

static long grams(void) {
    const char *value = getenv("SCALE_WEIGHT");
    return value ? atol(value) : 0;
}

/* The weight in kg as text, through a format taking the whole kilograms and the grams. */
static const char *kilos(char *text, size_t size, const char *format) {
    long value = grams();
    if (!opened) {
        return "";
    }
    snprintf(text, size, format, value / 1000, labs(value % 1000));
    return text;
}

/* Toledo P05: port number, baud rate code 0..4 (2400..), data bits code 0/1 (7/8), parity. */
int AbrePorta(int port, int baudCode, int bitsCode, int parity) {
    opened = port >= 0 && baudCode >= 0 && baudCode <= 4 && (bitsCode == 0 || bitsCode == 1);
    return opened;
}

int FechaPorta(void) {
    opened = 0;
    return 1;
}

int DeterminaUmStopBit(void) {
    return 1;
}

/* Five characters, kg with three implied decimals; NNNNN below zero, SSSSS above the capacity. */
int PegaPeso(int scale, char *weight, const char *cmd) {
    long value = grams();
    if (!opened) {
        return 0;
    }
    if (value < 0) {
        strcpy(weight, "NNNNN");
    } else if (value > 99999) {
        strcpy(weight, "SSSSS");
    } else {
        snprintf(weight, 6, "%05ld", value);
    }
    return 1;
}

/* Elgin E1_Balanca: 0 is success. */
int ConfigurarModeloBalanca(int model) {
    return model >= 0 && model <= 3 ? 0 : -1;
}

int ConfigurarProtocoloComunicacao(int protocol) {
    return 0;
}

int AbrirSerial(const char *port, int bps, int bits, int parity, int stopBits) {
    opened = port != NULL && bps > 0 && (stopBits == 1 || stopBits == 2);
    return opened ? 0 : -1;
}

const char *LerPeso(int tries) {
    static char text[32];
    return kilos(text, sizeof text, "%ld.%03ld");
}

int Fechar(void) {
    opened = 0;
    return 0;
}

/* Urano LePeso: 1 is success; the answer is the scale's display line, decimal comma. */
int _AbrePortaSerial(const char *port) {
    opened = port != NULL;
    return opened;
}

const char *_LePeso(void) {
    static char text[48];
    return kilos(text, sizeof text, "PESO L: %3ld,%03ld kg");
}

int _FechaPortaSerial(void) {
    opened = 0;
    return 1;
}

int _AlteraModeloBalanca(int model) {
    return 1;
}

void _AlteraModoOperacao(int mode) {
}

/* Filizola PcScale: BOOL results; ObtemInformacao answers the weight in kg. */
int ConfiguraBalanca(int flag, void *window) {
    return 1;
}

int SalvaParametrosBalanca(int flag, int scale, int port, int deviceAddress) {
    return 1;
}

int InicializaBalanca(int flag) {
    opened = 1;
    return 1;
}

double ObtemInformacao(int info, int index) {
    return opened ? grams() / 1000.0 : 0;
}
