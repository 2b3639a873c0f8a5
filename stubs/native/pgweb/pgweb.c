/*
 * Stand-in for PGWebLib, the PayGo Web TEF client library that tef.ntk.PGWebLib loads with JNA
 * (vendor\tef\ntk\PGWebLib). No PayGo host or pinpad is reached. The library runs installs, sales and
 * voids as the real one does from the caller's side: PW_iExecTransac asks, one PW_GetData at a time, for
 * the data the operation still misses (a test card read on the pinpad, confirmation of
 * the installments on the pinpad, date and amount of the sale being voided), then
 * approves, or declines amounts above R$ 1.000,00 ("LIMITE INSUFICIENTE") and voids of sales it did not
 * approve. An approved operation must be confirmed with PW_iConfirmation and the data it returned;
 * until then the next operation gets PWRET_FROMHOSTPENDTRN. Results and receipts are built from the
 * amount and installments given. Only the functions the Java code calls are exported.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

typedef unsigned char Byte;
typedef unsigned short Word;
typedef short Int16;
typedef unsigned int Uint32;

#define PWRET_OK 0
#define PWRET_INVPARAM (-2499)
#define PWRET_MOREDATA (-2497)
#define PWRET_NODATA (-2496)
#define PWRET_DISPLAY (-2495)
#define PWRET_INVCALL (-2494)
#define PWRET_FROMHOSTPENDTRN (-2599)
#define RET_DECLINED (-2500) /* recusada pelo autorizador */

#define PWOPER_INSTALL 0x01
#define PWOPER_ADMIN 0x20
#define PWOPER_SALE 0x21
#define PWOPER_SALEVOID 0x22

#define PWDAT_TYPED 2
#define PWDAT_CARDINF 3
#define PWDAT_PPDATAPOSCNF 16

#define POSID 0x11
#define DESTTCPIP 0x1B
#define MERCHCNPJCPF 0x1C
#define TOTAMNT 0x25
#define CARDTYPE 0x29
#define PRODUCTNAME 0x2A
#define DATETIME 0x31
#define REQNUM 0x32
#define AUTHSYST 0x35
#define VIRTMERCH 0x36
#define INSTALLMENTS 0x3C
#define RESULTMSG 0x42
#define CNFREQ 0x43
#define AUTLOCREF 0x44
#define AUTEXTREF 0x45
#define AUTHCODE 0x46
#define RCPTMERCH 0x53
#define RCPTCHOLDER 0x54
#define TRNORIGDATE 0x57
#define TRNORIGNSU 0x58
#define TRNORIGAMNT 0x60
#define TRNORIGAUTH 0x62
#define TRNORIGTIME 0x73
#define CARDPARCPAN 0xC8
#define PNDAUTHSYST 0x7F05
#define PNDVIRTMERCH 0x7F06
#define PNDREQNUM 0x7F07
#define PNDAUTLOCREF 0x7F08
#define PNDAUTEXTREF 0x7F09

#define LIMIT 100000 /* centavos */
#define CNF_AUTO 289
#define CNF_MANU_AUT 12833

typedef struct {
    char szTexto[40][41];
    char szValor[40][256];
} PW_Menu;

typedef struct {
    Word wIdentificador;
    Byte bTipoDeDado;
    char szPrompt[84];
    Byte bNumOpcoesMenu;
    PW_Menu stMenu;
    char szMascaraDeCaptura[41];
    Byte bTiposEntradaPermitidos, bTamanhoMinimo, bTamanhoMaximo;
    Uint32 ulValorMinimo, ulValorMaximo;
    Byte bOcultarDadosDigitados, bValidacaoDado, bAceitaNulo;
    char szValorInicial[41];
    Byte bTeclasDeAtalho;
    char szMsgValidacao[84], szMsgConfirmacao[84], szMsgDadoMaior[84], szMsgDadoMenor[84];
    Byte bCapturarDataVencCartao;
    Uint32 ulTipoEntradaCartao;
    Byte bItemInicial, bNumeroCapturas;
    char szMsgPrevia[84];
    Byte bTipoEntradaCodigoBarras, bOmiteMsgAlerta, bIniciaPelaEsquerda, bNotificarCancelamento;
} PW_GetData;

/* parameters given and results of the current operation */
static struct { Word id; char value[512]; } info[64];
static int ninfo;
static Byte oper;
static int card_read, installments_confirmed;
static PW_GetData asked;           /* last data asked for */
static Byte pinpad;                /* pinpad command running (PWDAT_*), 0 = none */
static int polls;

/* sales approved here, for voids */
static struct { char nsu[16], auth[8], datetime[16]; long cents; int voided; } sales[128];
static int nsales, seq;

/* approved operation waiting for PW_iConfirmation */
static struct { int pending, sale, is_void; char data[5][32]; } cnf;

static const char *get(Word id) {
    for (int i = 0; i < ninfo; i++)
        if (info[i].id == id) return info[i].value;
    return NULL;
}

static void set(Word id, const char *value) {
    int i = 0;
    while (i < ninfo && info[i].id != id) i++;
    if (i == ninfo && ninfo < 64) ninfo++;
    if (i < 64) {
        info[i].id = id;
        snprintf(info[i].value, sizeof info[i].value, "%s", value);
    }
}

static Int16 fail(Int16 code, const char *message) {
    set(RESULTMSG, message);
    return code;
}

static int digits(const char *text, size_t min, size_t max) {
    size_t n = text ? strlen(text) : 0;
    if (n < min || n > max) return 0;
    for (size_t i = 0; i < n; i++)
        if (text[i] < '0' || text[i] > '9') return 0;
    return 1;
}

static void money(char *out, size_t size, long cents) {
    snprintf(out, size, "R$ %ld,%02ld", cents / 100, cents % 100);
}

static Int16 ask(PW_GetData *items, Int16 *count, Word id, Byte type, const char *prompt, Byte min, Byte max) {
    if (*count < 1) return fail(PWRET_INVPARAM, "SEM ESPACO PARA OS DADOS");
    memset(&asked, 0, sizeof asked);
    asked.wIdentificador = id;
    asked.bTipoDeDado = type;
    snprintf(asked.szPrompt, sizeof asked.szPrompt, "%s", prompt);
    asked.bTamanhoMinimo = min;
    asked.bTamanhoMaximo = max;
    items[0] = asked;
    *count = 1;
    return PWRET_MOREDATA;
}

/* approves the current operation: sets its results and receipts, and waits for its confirmation.
   sale is the index in sales[] of the sale approved, or of the sale voided */
static Int16 approve(const char *title, const char *product, long cents, int installments, int sale, int is_void) {
    char datetime[16], amount[32], part[32], plan[64] = "", receipt[512], nsu[16], auth[8], reqnum[16], locref[16];
    time_t now = time(NULL);
    strftime(datetime, sizeof datetime, "%Y%m%d%H%M%S", localtime(&now));
    seq++;
    snprintf(nsu, sizeof nsu, "%09d", 400000000 + seq);
    snprintf(auth, sizeof auth, "%06ld", (cents * 31 + seq * 7919L) % 1000000);
    snprintf(reqnum, sizeof reqnum, "%d", seq);
    snprintf(locref, sizeof locref, "%08d", 10000000 + seq);
    if (!is_void) {
        snprintf(sales[sale].nsu, sizeof sales[sale].nsu, "%s", nsu);
        snprintf(sales[sale].auth, sizeof sales[sale].auth, "%s", auth);
        snprintf(sales[sale].datetime, sizeof sales[sale].datetime, "%s", datetime);
        sales[sale].cents = cents;
        sales[sale].voided = 0;
    }
    money(amount, sizeof amount, cents);
    if (installments > 1) {
        money(part, sizeof part, cents / installments);
        snprintf(plan, sizeof plan, "%d PARCELAS DE %s", installments, part);
    }
    set(DATETIME, datetime);
    set(REQNUM, reqnum);
    set(AUTLOCREF, locref);
    set(AUTEXTREF, nsu);
    set(AUTHCODE, auth);
    set(AUTHSYST, "REDE");
    set(VIRTMERCH, "000000001");
    set(PRODUCTNAME, product);
    set(RESULTMSG, "TRANSACAO APROVADA");
    set(CNFREQ, "1");
    for (int via = 0; via < 2; via++) {
        snprintf(receipt, sizeof receipt, "REDE - %s\n%s\nCARTAO: %s\nVALOR: %s\n%s\nNSU: %s AUT: %s\n%.2s/%.2s/%.4s %.2s:%.2s\n",
                 via ? "VIA ESTABELECIMENTO" : "VIA CLIENTE", title, get(CARDPARCPAN) ? get(CARDPARCPAN) : "", amount, plan,
                 nsu, auth, datetime + 6, datetime + 4, datetime, datetime + 8, datetime + 10);
        set(via ? RCPTMERCH : RCPTCHOLDER, receipt);
    }
    const char *data[5] = {reqnum, locref, nsu, get(VIRTMERCH), get(AUTHSYST)};
    for (int i = 0; i < 5; i++)
        snprintf(cnf.data[i], sizeof cnf.data[i], "%s", data[i]);
    cnf.pending = 1;
    cnf.sale = sale;
    cnf.is_void = is_void;
    return PWRET_OK;
}

static Int16 sale(PW_GetData *items, Int16 *count) {
    const char *type = get(CARDTYPE);
    int credit = type && strcmp(type, "1") == 0;
    int installments = get(INSTALLMENTS) ? atoi(get(INSTALLMENTS)) : 1;
    if (!get(TOTAMNT) || !type) return fail(PWRET_INVPARAM, "DADOS DA VENDA INCOMPLETOS");
    long cents = atol(get(TOTAMNT));
    if (!card_read) return ask(items, count, 0, PWDAT_CARDINF, "INSIRA OU PASSE O CARTAO", 0, 0);
    if (installments > 1 && !installments_confirmed) {
        char part[32], prompt[84];
        money(part, sizeof part, cents / installments);
        snprintf(prompt, sizeof prompt, "CONFIRMA %dX %s?", installments, part);
        return ask(items, count, INSTALLMENTS, PWDAT_PPDATAPOSCNF, prompt, 0, 0);
    }
    if (cents > LIMIT) return fail(RET_DECLINED, "TRANSACAO NEGADA: LIMITE INSUFICIENTE");
    *count = 0;
    return approve(credit ? "VENDA CREDITO" : "VENDA DEBITO",
                   !credit ? "DEBITO" : installments > 1 ? "CREDITO PARCELADO" : "CREDITO A VISTA",
                   cents, installments, nsales++ % 128, 0);
}

static Int16 sale_void(PW_GetData *items, Int16 *count) {
    const char *nsu = get(TRNORIGNSU), *auth = get(TRNORIGAUTH), *date = get(TRNORIGDATE), *hour = get(TRNORIGTIME);
    if (!card_read) return ask(items, count, 0, PWDAT_CARDINF, "INSIRA OU PASSE O CARTAO", 0, 0);
    if (!date) return ask(items, count, TRNORIGDATE, PWDAT_TYPED, "DATA DA TRANSACAO ORIGINAL (DDMMAA)", 6, 6);
    if (!get(TRNORIGAMNT)) return ask(items, count, TRNORIGAMNT, PWDAT_TYPED, "VALOR DA TRANSACAO ORIGINAL", 1, 12);
    long cents = atol(get(TRNORIGAMNT));
    for (int i = 0; i < nsales && i < 128; i++) {
        const char *dt = sales[i].datetime;
        if (sales[i].voided || !nsu || strcmp(sales[i].nsu, nsu) || !auth || strcmp(sales[i].auth, auth)
                || sales[i].cents != cents || strlen(date) != 6 || !hour || strcmp(dt + 8, hour)
                || strncmp(date, dt + 6, 2) || strncmp(date + 2, dt + 4, 2) || strncmp(date + 4, dt + 2, 2))
            continue;
        sales[i].voided = 1;
        *count = 0;
        return approve("CANCELAMENTO DE VENDA", "CANCELAMENTO", cents, 0, i, 1);
    }
    return fail(RET_DECLINED, "TRANSACAO ORIGINAL NAO ENCONTRADA");
}

Int16 PW_iInit(const char *workdir) {
    (void) workdir;
    return PWRET_OK;
}

Int16 PW_iNewTransac(Byte operation) {
    ninfo = 0;
    oper = operation;
    card_read = installments_confirmed = 0;
    pinpad = 0;
    memset(&asked, 0, sizeof asked);
    return PWRET_OK;
}

Int16 PW_iAddParam(Word id, const char *value) {
    if ((id == TOTAMNT || id == TRNORIGAMNT) && !digits(value, 1, 12))
        return fail(PWRET_INVPARAM, "VALOR INVALIDO: INFORME EM CENTAVOS");
    set(id, value ? value : "");
    return PWRET_OK;
}

Int16 PW_iExecTransac(PW_GetData *items, Int16 *count) {
    if (cnf.pending) {
        const Word ids[5] = {PNDREQNUM, PNDAUTLOCREF, PNDAUTEXTREF, PNDVIRTMERCH, PNDAUTHSYST};
        for (int i = 0; i < 5; i++)
            set(ids[i], cnf.data[i]);
        *count = 0;
        return fail(PWRET_FROMHOSTPENDTRN, "EXISTE TRANSACAO PENDENTE");
    }
    switch (oper) {
    case PWOPER_SALE:
        return sale(items, count);
    case PWOPER_SALEVOID:
        return sale_void(items, count);
    case PWOPER_INSTALL:
        if (!get(POSID) || !*get(POSID) || !get(DESTTCPIP) || !*get(DESTTCPIP) || !get(MERCHCNPJCPF))
            return fail(PWRET_INVPARAM, "DADOS DA INSTALACAO INCOMPLETOS");
        /* fall through */
    case PWOPER_ADMIN:
        *count = 0;
        set(CNFREQ, "0");
        return fail(PWRET_OK, "OPERACAO CONCLUIDA");
    default:
        return fail(PWRET_INVPARAM, "OPERACAO NAO SUPORTADA");
    }
}

Int16 PW_iGetResult(Int16 id, char *out, Uint32 size) {
    const char *value = get((Word) id);
    if (!value) return PWRET_NODATA;
    if (strlen(value) >= size) return PWRET_INVPARAM;
    strcpy(out, value);
    return PWRET_OK;
}

Int16 PW_iConfirmation(Uint32 status, const char *reqnum, const char *locref, const char *extref,
                       const char *virtmerch, const char *authsyst) {
    const char *given[5] = {reqnum, locref, extref, virtmerch, authsyst};
    if (!cnf.pending) return fail(PWRET_INVCALL, "NAO HA TRANSACAO A CONFIRMAR");
    for (int i = 0; i < 5; i++)
        if (!given[i] || strcmp(given[i], cnf.data[i]))
            return fail(PWRET_INVPARAM, "DADOS DA CONFIRMACAO NAO CONFEREM");
    cnf.pending = 0;
    if (status != CNF_AUTO && status != CNF_MANU_AUT) {
        sales[cnf.sale].voided = !cnf.is_void;
        set(RESULTMSG, "TRANSACAO ANTERIOR DESFEITA, REPITA A OPERACAO");
    }
    return PWRET_OK;
}

Int16 PW_iIdleProc(void) {
    return PWRET_OK;
}

Int16 PW_iPPDisplay(const char *text) {
    (void) text;
    return PWRET_OK;
}

/* starts a pinpad command for the data asked for; PW_iPPEventLoop then runs it */
static Int16 start(Word index, Byte type) {
    if (index != 0 || asked.bTipoDeDado != type || pinpad)
        return fail(PWRET_INVCALL, "COMANDO DO PINPAD FORA DE SEQUENCIA");
    pinpad = type;
    polls = 0;
    return PWRET_OK;
}

Int16 PW_iPPGetCard(Word index) { return start(index, PWDAT_CARDINF); }
Int16 PW_iPPPositiveConfirmation(Word index) { return start(index, PWDAT_PPDATAPOSCNF); }
Int16 PW_iPPGetData(Word index) { return start(index, 5); }
Int16 PW_iPPGetPIN(Word index) { return start(index, 6); }
Int16 PW_iPPGoOnChip(Word index) { return start(index, 9); }
Int16 PW_iPPFinishChip(Word index) { return start(index, 10); }
Int16 PW_iPPConfirmData(Word index) { return start(index, 11); }
Int16 PW_iPPRemoveCard(void) { return start(0, 13); }

Int16 PW_iPPEventLoop(char *display, Uint32 size) {
    if (!pinpad) return fail(PWRET_INVCALL, "NENHUM COMANDO DO PINPAD EM ANDAMENTO");
    if (polls++ == 0) {
        snprintf(display, size, "%s", asked.szPrompt);
        return PWRET_DISPLAY;
    }
    if (pinpad == PWDAT_CARDINF) {
        card_read = 1;
        set(CARDPARCPAN, "411111******1111");
    } else if (pinpad == PWDAT_PPDATAPOSCNF) {
        installments_confirmed = 1;
    }
    pinpad = 0;
    return PWRET_OK;
}
