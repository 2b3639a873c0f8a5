/*
 * STAND-IN for the SAT CF-e vendor libraries that the sat package loads with JNA (Bematech, Control iD,
 * Daruma, Dimep, Elgin Linker/Linker II/SmartSAT, Gertec/Epson, Kryptus, MFE, Nitere, Sweda, Tanca, Urano).
 * It is no SAT device and talks to no SEFAZ: each function answers in the SAT reply format
 * (numeroSessao|EEEEE|...) from its arguments. EnviarDadosVenda returns a CF-e built from the sale XML it
 * receives (its CFe/infCFe with the SAT's own fields: nCFe numbered per call, nserieSAT, access key,
 * dEmi/hEmi, vCFe summed from the items), base64-encoded; CancelarUltimaVenda cancels that last sale.
 * It holds no certificate: assinaturaQRCODE is the base64 of the data a SAT would sign.
 * stubs/native/build.sh builds it and copies it under every file name listed in `names`.
 * All vendor variants share the C ABI used here: extra trailing arguments are never read.
 */
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define SERIAL 900000001 /* nserieSAT of this stand-in */

typedef struct { char *p; size_t n, cap; } Buf;

static __thread Buf out; /* each calling thread reads its own reply */
static Buf logbuf;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *last_reply;
static int last_session = -1;
static int cuf = 35, ncfe;
static char first_key[45], last_key[45], last_when[15], loaded[9];
static struct { char key[45], dEmi[9], hEmi[7], doc[15], vcfe[24]; char *emit, *dest; } sale;

static void add(Buf *b, const char *s, size_t len) {
    if (b->n + len + 1 > b->cap) {
        b->cap = (b->n + len + 1) * 2;
        b->p = realloc(b->p, b->cap);
    }
    memcpy(b->p + b->n, s, len);
    b->n += len;
    b->p[b->n] = 0;
}

static void addf(Buf *b, const char *fmt, ...) {
    char tmp[512];
    va_list ap;
    va_start(ap, fmt);
    int len = vsnprintf(tmp, sizeof tmp, fmt, ap);
    va_end(ap);
    add(b, tmp, len < (int) sizeof tmp ? (size_t) len : sizeof tmp - 1);
}

static void add64(Buf *b, const char *s, size_t len) {
    static const char t[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    for (size_t i = 0; i < len; i += 3) {
        unsigned v = (unsigned char) s[i] << 16;
        if (i + 1 < len) v |= (unsigned char) s[i + 1] << 8;
        if (i + 2 < len) v |= (unsigned char) s[i + 2];
        char q[4] = {t[v >> 18 & 63], t[v >> 12 & 63], i + 1 < len ? t[v >> 6 & 63] : '=', i + 2 < len ? t[v & 63] : '='};
        add(b, q, 4);
    }
}

static void now(char *ts, char *dEmi, char *hEmi) {
    time_t t = time(NULL);
    struct tm tm;
    localtime_r(&t, &tm);
    strftime(ts, 15, "%Y%m%d%H%M%S", &tm);
    if (dEmi) memcpy(dEmi, ts, 8), dEmi[8] = 0;
    if (hEmi) memcpy(hEmi, ts + 8, 6), hEmi[6] = 0;
}

/* Ends a reply: keeps it for ConsultarNumeroSessao and writes a line to the log of ExtrairLogs. */
static const char *done(int session) {
    char ts[15];
    now(ts, NULL, NULL);
    pthread_mutex_lock(&lock);
    free(last_reply);
    last_reply = strdup(out.p);
    last_session = session;
    const char *code = strchr(out.p, '|');
    addf(&logbuf, "%s|%d|%.5s\n", ts, session, code ? code + 1 : "");
    pthread_mutex_unlock(&lock);
    return out.p;
}

static const char *reply(int session, const char *code, const char *message) {
    out.n = 0;
    addf(&out, "%d|%s|%s||", session, code, message);
    return done(session);
}

/* Finds element <tag> in [from,end): in..in_end is its content, at..after the whole element. */
static int element(const char *from, const char *end, const char *tag, const char **in, const char **in_end,
                   const char **at, const char **after) {
    size_t n = strlen(tag);
    for (const char *p = from; p && p < end; p++) {
        p = memchr(p, '<', end - p);
        if (!p) return 0;
        if ((size_t) (end - p) <= n + 1 || strncmp(p + 1, tag, n) || !strchr(" />", p[n + 1])) continue;
        const char *gt = memchr(p, '>', end - p);
        if (!gt) return 0;
        if (at) *at = p;
        if (gt[-1] == '/') {
            *in = *in_end = gt;
            if (after) *after = gt + 1;
            return 1;
        }
        char close[64];
        snprintf(close, sizeof close, "</%s>", tag);
        const char *c = strstr(gt, close);
        if (!c || c > end) return 0;
        *in = gt + 1;
        *in_end = c;
        if (after) *after = c + strlen(close);
        return 1;
    }
    return 0;
}

static void text(const char *from, const char *end, const char *tag, char *dst, size_t size) {
    const char *a, *b;
    dst[0] = 0;
    if (from && element(from, end, tag, &a, &b, NULL, NULL))
        snprintf(dst, size, "%.*s", (int) (b - a < (long) size ? b - a : (long) size - 1), a);
}

static long cents(const char *from, const char *end, const char *tag) {
    char v[32];
    text(from, end, tag, v, sizeof v);
    return v[0] ? (long) (strtod(v, NULL) * 100 + (v[0] == '-' ? -0.5 : 0.5)) : 0;
}

/* The stand-in's assinaturaQRCODE: the base64 of the data a SAT signs. */
static void add_qr(Buf *b, const char *key, const char *ts) {
    Buf q = {0};
    addf(&q, "%s|%s|%s|%s", key, ts, sale.vcfe, sale.doc);
    add64(b, q.p, q.n);
    free(q.p);
}

/* Writes the SAT's <ide> (new nCFe and access key) for the emitter CNPJ; fills key, dEmi, hEmi and ts. */
static void ide(Buf *b, const char *in, const char *in_end, const char *cnpj, char *key, char *dEmi, char *hEmi,
                char *ts) {
    char signAC[1024], caixa[8], dv_src[64], c14[15] = "00000000000000";
    unsigned cnf = rand() % 1000000, sum = 0;
    size_t l = strlen(cnpj) < 14 ? strlen(cnpj) : 14;
    memcpy(c14 + 14 - l, cnpj, l);
    now(ts, dEmi, hEmi);
    ncfe = ncfe % 999999 + 1;
    snprintf(dv_src, sizeof dv_src, "%02u%.4s%s59%09d%06u%06u", (unsigned) cuf % 100, dEmi + 2, c14, SERIAL,
             (unsigned) ncfe, cnf);
    for (int i = 42, w = 2; i >= 0; i--, w = w == 9 ? 2 : w + 1) sum += (dv_src[i] - '0') * w;
    int dv = 11 - sum % 11 >= 10 ? 0 : 11 - sum % 11;
    snprintf(key, 45, "%.43s%d", dv_src, dv);
    snprintf(last_key, sizeof last_key, "%s", key);
    if (!first_key[0]) snprintf(first_key, sizeof first_key, "%s", key);
    snprintf(last_when, sizeof last_when, "%s", ts);
    text(in, in_end, "signAC", signAC, sizeof signAC);
    text(in, in_end, "numeroCaixa", caixa, sizeof caixa);
    addf(b, "<ide><cUF>%d</cUF><cNF>%06u</cNF><mod>59</mod><nserieSAT>%09d</nserieSAT><nCFe>%06d</nCFe>",
         cuf, cnf, SERIAL, ncfe);
    addf(b, "<dEmi>%s</dEmi><hEmi>%s</hEmi><cDV>%d</cDV><tpAmb>2</tpAmb>", dEmi, hEmi, dv);
    text(in, in_end, "CNPJ", dv_src, 15);
    addf(b, "<CNPJ>%s</CNPJ><signAC>", dv_src);
    add(b, signAC, strlen(signAC));
    add(b, "</signAC><assinaturaQRCODE>", 27);
    add_qr(b, key, ts);
    addf(b, "</assinaturaQRCODE><numeroCaixa>%s</numeroCaixa></ide>", caixa);
}

/* Builds the CF-e of a sale into doc; returns 0 or the failing EEEEE suffix (10: content). */
static int build_sale(const char *dados, Buf *doc, char *ts) {
    const char *inf, *inf_end, *at, *x, *x_end, *ide_at, *ide_end, *tot_at = NULL, *tot_end = NULL;
    if (!dados || !element(dados, dados + strlen(dados), "infCFe", &inf, &inf_end, &at, NULL)) return 10;
    const char *open_end = inf;
    if (!element(inf, inf_end, "ide", &x, &x_end, &ide_at, &ide_end)) return 10;
    const char *ide_in = x, *ide_in_end = x_end;
    long total = 0;
    for (const char *p = inf; element(p, inf_end, "det", &x, &x_end, NULL, &p);) {
        char q[32], v[32];
        text(x, x_end, "qCom", q, sizeof q);
        text(x, x_end, "vUnCom", v, sizeof v);
        total += (long) (strtod(q, NULL) * strtod(v, NULL) * 100 + 0.5) - cents(x, x_end, "vDesc") + cents(x, x_end, "vOutro");
    }
    if (element(inf, inf_end, "total", &x, &x_end, &tot_at, &tot_end))
        total += cents(x, x_end, "vAcresSubtot") - cents(x, x_end, "vDescSubtot");
    char cnpj[15] = "", doc_dest[15] = "", versao[16] = "0.07";
    const char *e, *e_end, *d = NULL, *d_end = NULL;
    if (element(inf, inf_end, "emit", &e, &e_end, NULL, NULL)) text(e, e_end, "CNPJ", cnpj, sizeof cnpj);
    else e = e_end = "";
    if (element(inf, inf_end, "dest", &d, &d_end, NULL, NULL)) {
        text(d, d_end, "CNPJ", doc_dest, sizeof doc_dest);
        if (!doc_dest[0]) text(d, d_end, "CPF", doc_dest, sizeof doc_dest);
    }
    const char *vd = strstr(at, "versaoDadosEnt=\"");
    if (vd && vd < open_end) snprintf(versao, sizeof versao, "%.*s", (int) strcspn(vd + 16, "\""), vd + 16);
    snprintf(sale.vcfe, sizeof sale.vcfe, "%ld.%02ld", total / 100, labs(total % 100));
    snprintf(sale.doc, sizeof sale.doc, "%s", doc_dest);
    Buf id = {0};
    ide(&id, ide_in, ide_in_end, cnpj, sale.key, sale.dEmi, sale.hEmi, ts);
    addf(doc, "<CFe><infCFe Id=\"CFe%s\" versao=\"%s\" versaoDadosEnt=\"%s\" versaoSB=\"010000\">", sale.key, versao,
         versao);
    add(doc, id.p, id.n);
    free(id.p);
    const char *rest = ide_end;
    if (tot_at) {
        add(doc, rest, tot_at - rest);
        addf(doc, "<total><vCFe>%s</vCFe>", sale.vcfe);
        add(doc, x, x_end - x);
        add(doc, "</total>", 8);
        rest = tot_end;
    }
    add(doc, rest, inf_end - rest);
    add(doc, "</infCFe></CFe>", 15);
    free(sale.emit);
    free(sale.dest);
    sale.emit = strndup(e, e_end - e);
    sale.dest = d ? strndup(d, d_end - d) : strdup("");
    return 0;
}

static int no_code(const char *activation) {
    return !activation || !*activation;
}

const char *ConsultarSAT(int session) {
    return reply(session, "08000", "SAT em operacao");
}

/* Builds the CF-e of a sale into doc and returns NULL, or returns the refusal. */
static const char *refusal(int session, const char *activation, const char *dados, const char *bad_code,
                           const char *bad_content, Buf *doc, char *ts) {
    if (no_code(activation)) return reply(session, bad_code, "Codigo de ativacao invalido");
    if (!build_sale(dados, doc, ts)) return NULL;
    free(doc->p);
    return reply(session, bad_content, "Erro de validacao do conteudo");
}

/* The 12-field reply of a sale or a cancel, with its CF-e. */
static const char *cfe_reply(int session, const char *status, Buf *doc, const char *ts, const char *key) {
    out.n = 0;
    addf(&out, "%d|%s|||", session, status);
    add64(&out, doc->p, doc->n);
    free(doc->p);
    addf(&out, "|%s|CFe%s|%s|%s|", ts, key, sale.vcfe, sale.doc);
    add_qr(&out, key, ts);
    return done(session);
}

const char *EnviarDadosVenda(int session, const char *activation, const char *dados) {
    Buf doc = {0};
    char ts[15];
    const char *refused = refusal(session, activation, dados, "06001|1999", "06010|1999", &doc, ts);
    return refused ? refused : cfe_reply(session, "06000|0000|Emitido com sucesso + conteudo notas.", &doc, ts, sale.key);
}

const char *CancelarUltimaVenda(int session, const char *activation, const char *chave, const char *dados) {
    const char *inf, *inf_end, *x, *x_end;
    if (no_code(activation)) return reply(session, "07001|1999", "Codigo de ativacao invalido");
    if (!sale.key[0] || !chave || strncmp(chave, "CFe", 3) || strcmp(chave + 3, sale.key))
        return reply(session, "07002|1999", "Cupom invalido");
    if (!dados || !element(dados, dados + strlen(dados), "infCFe", &inf, &inf_end, NULL, NULL)
        || !element(inf, inf_end, "ide", &x, &x_end, NULL, NULL))
        return reply(session, "07007|1999", "Erro de validacao do conteudo");
    char cnpj[15] = "", key[45], dEmi[9], hEmi[7], ts[15];
    text(sale.emit, sale.emit + strlen(sale.emit), "CNPJ", cnpj, sizeof cnpj);
    Buf id = {0}, doc = {0};
    ide(&id, x, x_end, cnpj, key, dEmi, hEmi, ts);
    addf(&doc, "<CFeCanc><infCFe Id=\"CFe%s\" chCanc=\"%s\" versao=\"0.07\"><dEmi>%s</dEmi><hEmi>%s</hEmi>",
         key, chave, sale.dEmi, sale.hEmi);
    add(&doc, id.p, id.n);
    free(id.p);
    add(&doc, "<emit>", 6);
    add(&doc, sale.emit, strlen(sale.emit));
    add(&doc, "</emit><dest>", 13);
    add(&doc, sale.dest, strlen(sale.dest));
    addf(&doc, "</dest><total><vCFe>%s</vCFe></total></infCFe></CFeCanc>", sale.vcfe);
    sale.key[0] = 0;
    return cfe_reply(session, "07000|0000|Cupom cancelado com sucesso + conteudo CF-e-SAT cancelado.", &doc, ts, key);
}

static const char *status(int session, const char *activation) {
    if (no_code(activation)) return reply(session, "10001", "Codigo de ativacao invalido");
    char ts[15];
    now(ts, NULL, NULL);
    out.n = 0;
    addf(&out, "%d|10000|Resposta com Sucesso.|||%09d|DHCP|127.0.0.1|00:00:00:00:00:00|255.0.0.0|127.0.0.1|"
         "127.0.0.1|127.0.0.1|CONECTADO|ALTO|64 MB|%d KB|%s|01.00.00|0.07|", session, SERIAL, ncfe * 4, ts);
    /* no SEFAZ here: every CF-e of this run stays pending; the certificate dates from the load, for 5 years */
    addf(&out, "%s|%s|%s|%s|%s|%s|%04d%s|0", last_key, first_key, last_key, last_when, ts, loaded,
         atoi(loaded) / 10000 + 5, loaded + 4);
    return done(session);
}

const char *ConsultarStatusOperacional(int session, const char *activation) {
    return status(session, activation);
}

const char *ConsultarStatusOperacionalMFE(int session, const char *activation) {
    return status(session, activation);
}

const char *TesteFimAFim(int session, const char *activation, const char *dados) {
    Buf doc = {0};
    char ts[15];
    const char *refused = refusal(session, activation, dados, "09001", "09099", &doc, ts);
    if (refused) return refused;
    out.n = 0;
    addf(&out, "%d|09000|Emitido com sucesso|||", session);
    add64(&out, doc.p, doc.n);
    free(doc.p);
    addf(&out, "|%s|%06d|CFe%s", ts, ncfe, sale.key);
    sale.key[0] = 0; /* a test CF-e can't be cancelled */
    return done(session);
}

const char *AtivarSAT(int session, int subcommand, const char *activation, const char *cnpj, int uf) {
    (void) subcommand;
    if (no_code(activation)) return reply(session, "04001", "Codigo de ativacao invalido");
    if (!cnpj || strlen(cnpj) != 14 || strspn(cnpj, "0123456789") != 14)
        return reply(session, "04002", "SEFAZ nao reconhece este SAT (CNPJ invalido)");
    cuf = uf;
    out.n = 0;
    addf(&out, "%d|04000|Ativado corretamente|||", session); /* empty CSR: the stand-in holds no key pair */
    return done(session);
}

/* The functions below only check the activation code and answer with their status code. */
#define SIMPLE(name, code, message, ...) \
    const char *name(int session, const char *activation, ##__VA_ARGS__) { \
        return no_code(activation) ? reply(session, code "1", "Codigo de ativacao invalido") \
                                   : reply(session, code "0", message); \
    }

SIMPLE(AssociarAssinatura, "1300", "Assinatura do AC Registrada", const char *cnpj_value)
SIMPLE(AtualizarSoftwareSAT, "1400", "Software atualizado com sucesso")
SIMPLE(BloquearSAT, "1600", "Equipamento SAT bloqueado com sucesso.")
SIMPLE(DesbloquearSAT, "1700", "Equipamento SAT desbloqueado com sucesso.")
SIMPLE(ConfigurarInterfaceDeRede, "1200", "Rede Configurada com Sucesso", const char *xml)
SIMPLE(ConfigurarInterfaceDeRedeMFE, "1200", "Rede Configurada com Sucesso", const char *xml)
SIMPLE(ComunicarCertificadoICPBRASIL, "0500", "Certificado transmitido com sucesso", const char *certificate)
SIMPLE(TrocarCodigoDeAtivacao, "1800", "Codigo de ativacao alterado com sucesso", int option)

const char *ConsultarNumeroSessao(int session, const char *activation, int queried) {
    if (no_code(activation)) return reply(session, "11001", "Codigo de ativacao invalido");
    if (queried != last_session || !last_reply) return reply(session, "11003", "Sessao nao existe");
    out.n = 0;
    add(&out, last_reply, strlen(last_reply));
    return out.p;
}

const char *ConsultarUltimaSessaoFiscal(int session, const char *activation) {
    return ConsultarNumeroSessao(session, activation, last_session);
}

const char *ExtrairLogs(int session, const char *activation) {
    if (no_code(activation)) return reply(session, "15001", "Codigo de ativacao invalido");
    Buf log = {0};
    add(&log, logbuf.p ? logbuf.p : "", logbuf.n);
    out.n = 0;
    addf(&out, "%d|15000|Transferencia completa|||", session);
    add64(&out, log.p, log.n);
    free(log.p);
    return done(session);
}

__attribute__((constructor)) static void load(void) {
    char ts[15];
    now(ts, loaded, NULL);
    srand(time(NULL) ^ getpid());
}

int SATiDlibInit(void) { return 1; }

int DispositivoConectado(void) { return 1; }

int ConfiguraPorta(const char *port) { return port ? 0 : -1; }

const char *VersaoDllGerSAT(void) { return "stand-in 1.0"; }
