/*
 * Stand-in for CliSiTef32I, the Software Express SiTef TEF client library that tef.sitef.CliSiTef loads
 * with JNA (vendor\tef\sitef\CliSiTef32I). No SiTef server or pinpad is reached. It runs debit and credit
 * sales (functions 2 and 3) and their voids (200, 210, 211) as the real one does from the caller's side:
 * after IniciaFuncaoSiTefInterativo, each ContinuaFuncaoSiTefInterativo hands one command to the caller
 * (messages, the payment menu of a credit sale, the number of installments, the date and NSU of the sale
 * being voided), then stores the results (fields 105, 133, 134, 121, 122) and returns 0. The payment menu
 * leaves out the plans that the restrictions of the parameters ("[26;...]" cash, "[27;...]" installments)
 * exclude, and a single plan left is taken without asking. Amounts above R$ 1.000,00 are declined, as are
 * voids of sales it did not approve: a message, then a positive code. Function 0 is the administrative
 * menu (communication test, or the receipts of the last operation again); function 789 reads a document
 * on the pinpad: its kind (field 2967) and sizes (2968, 2969) are asked, then the digits "typed" on the
 * absent pinpad (1 to 9, over and over, as many as the largest size) come back in field 2971.
 * FinalizaFuncaoSiTefInterativo confirms the operation or undoes it. Amounts come as text with a decimal
 * comma ("12,34"). Only the functions the Java code calls are exported.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define CONTINUE 10000
#define DECLINED 5          /* código de resposta do autorizador: não autorizada */
#define LIMIT 100000        /* centavos */

enum { NONE, PAYMENT, INSTALLMENTS, ORIGINAL_DATE, ORIGINAL_NSU, ADMIN, KIND, MIN_SIZE, MAX_SIZE };

static int configured, running, function, asked, card_read, plan, installments, declined, result, min_size;
static long cents;
static char date[9], hour[7], original_date[16], original_nsu[16], restrictions[128];
static char results[5][512];
static const int result_types[5] = {105, 133, 134, 121, 122};

/* sales approved here, for voids */
static struct { char nsu[16], date[9]; long cents; int voided; } sales[128];
static int nsales, seq, pending = -1, pending_void;

/* where ContinuaFuncaoSiTefInterativo writes the next command */
static int *out_command, *out_type;
static short *out_min, *out_max;
static char *out_buffer;
static int out_size;

static int send(int command, int type, int min, int max, const char *text) {
    *out_command = command;
    *out_type = type;
    *out_min = (short) min;
    *out_max = (short) max;
    snprintf(out_buffer, out_size, "%s", text);
    return CONTINUE;
}

static void money(char *out, size_t size, long value) {
    snprintf(out, size, "R$ %ld,%02ld", value / 100, value % 100);
}

/* approves the current operation and prepares its results; sale is the index in sales[] */
static void approve(const char *title, int sale) {
    char amount[32], part[32], text[64] = "", nsu[16];
    seq++;
    snprintf(nsu, sizeof nsu, "%09d", 700000000 + seq);
    if (!pending_void) {
        snprintf(sales[sale].nsu, sizeof sales[sale].nsu, "%s", nsu);
        snprintf(sales[sale].date, sizeof sales[sale].date, "%s", date);
        sales[sale].cents = cents;
        sales[sale].voided = 0;
    }
    money(amount, sizeof amount, cents);
    if (installments > 1) {
        money(part, sizeof part, cents / installments);
        snprintf(text, sizeof text, "%d PARCELAS DE %s", installments, part);
    }
    snprintf(results[0], sizeof results[0], "%s%s", date, hour);
    snprintf(results[1], sizeof results[1], "%06d", seq);
    snprintf(results[2], sizeof results[2], "%s", nsu);
    for (int via = 0; via < 2; via++)
        snprintf(results[3 + via], sizeof results[3 + via], "SITEF - %s\n%s\nVALOR: %s\n%s\nNSU: %s\n%.2s/%.2s/%.4s %.2s:%.2s\n",
                 via ? "VIA ESTABELECIMENTO" : "VIA CLIENTE", title, amount, text, nsu,
                 date + 6, date + 4, date, hour, hour + 2);
    pending = sale;
    result = 0;
}

static int sale_step(const char *answer) {
    if (asked == PAYMENT) {
        if (strcmp(answer, "1") && strcmp(answer, "2")) return -41;
        plan = atoi(answer);
    } else if (asked == INSTALLMENTS) {
        installments = atoi(answer);
        if (installments < 2 || installments > 12) return -41;
    }
    asked = NONE;
    if (!card_read) {
        card_read = 1;
        return send(3, 0, 0, 0, "Insira ou passe o cartao");
    }
    int cash = !strstr(restrictions, ";26;"), store = !strstr(restrictions, ";27;");
    if (function == 3 && !plan && cash != store) plan = cash ? 1 : 2;
    if (function == 3 && !plan) {
        asked = PAYMENT;
        return send(21, 0, 1, 1, "1:A vista;2:Parcelado pelo estabelecimento;");
    }
    if (plan == 2 && !installments) {
        asked = INSTALLMENTS;
        return send(30, 505, 1, 2, "Numero de parcelas");
    }
    if (cents > LIMIT) {
        if (declined++) return DECLINED;
        return send(3, 0, 0, 0, "Transacao negada: limite insuficiente");
    }
    approve(function == 3 ? "VENDA CREDITO" : "VENDA DEBITO", nsales++ % 128);
    return -1;
}

static int void_step(const char *answer) {
    if (asked == ORIGINAL_DATE) snprintf(original_date, sizeof original_date, "%s", answer);
    if (asked == ORIGINAL_NSU) snprintf(original_nsu, sizeof original_nsu, "%s", answer);
    asked = NONE;
    if (!*original_date) {
        asked = ORIGINAL_DATE;
        return send(30, 515, 8, 8, "Data da transacao original (DDMMAAAA)");
    }
    if (!*original_nsu) {
        asked = ORIGINAL_NSU;
        return send(30, 516, 1, 12, "NSU da transacao original");
    }
    for (int i = 0; i < nsales && i < 128; i++) {
        const char *d = sales[i].date;
        if (sales[i].voided || strcmp(sales[i].nsu, original_nsu) || sales[i].cents != cents
                || strlen(original_date) != 8 || strncmp(original_date, d + 6, 2)
                || strncmp(original_date + 2, d + 4, 2) || strncmp(original_date + 4, d, 4))
            continue;
        sales[i].voided = 1;
        pending_void = 1;
        approve("CANCELAMENTO DE VENDA", i);
        return -1;
    }
    if (declined++) return DECLINED;
    return send(3, 0, 0, 0, "Transacao original nao encontrada");
}

static int admin_step(const char *answer) {
    if (asked == NONE) {
        asked = ADMIN;
        return send(21, 0, 1, 1, "1:Teste de comunicacao;2:Reimpressao do ultimo comprovante;");
    }
    if (strcmp(answer, "1") && strcmp(answer, "2")) return -41;
    if (answer[0] == '2' && seq) {
        result = 3;
        return -1;
    }
    result = 5;
    return send(3, 0, 0, 0, answer[0] == '1' ? "Comunicacao com o SiTef OK" : "Nao ha comprovante a reimprimir");
}

static int document_step(const char *answer) {
    char kind[24], typed[32] = "";
    snprintf(kind, sizeof kind, ";%s;", answer);
    if (asked == NONE) {
        asked = KIND;
        return send(30, 2967, 1, 2, "Tipo do documento");
    }
    if (asked == KIND) {
        if (!*answer || !strstr(";5;7;9;D;16;", kind)) return -41;
        asked = MIN_SIZE;
        return send(30, 2968, 1, 2, "Tamanho minimo do documento");
    }
    if (asked == MIN_SIZE) {
        min_size = atoi(answer);
        asked = MAX_SIZE;
        return send(30, 2969, 1, 2, "Tamanho maximo do documento");
    }
    int max_size = atoi(answer);
    if (min_size < 1 || max_size < min_size || max_size >= (int) sizeof typed) return -41;
    for (int i = 0; i < max_size; i++)
        typed[i] = (char) ('1' + i % 9);
    result = 5;
    return send(0, 2971, 0, 0, typed);
}

int ConfiguraIntSiTefInterativoEx(const char *address, const char *store, const char *terminal, int reserved,
                                  const char *params) {
    (void) reserved;
    (void) params;
    if (!address || !*address || !store || strlen(store) != 8 || strspn(store, "0123456789") != 8
            || !terminal || strlen(terminal) != 8)
        return -20;
    configured = 1;
    return 0;
}

/* cancels a confirmed-or-not operation still pending: the sale is undone, the void given back */
static void undo(void) {
    if (pending >= 0) sales[pending].voided = !pending_void;
    pending = -1;
    pending_void = 0;
}

int IniciaFuncaoSiTefInterativo(int code, const char *value, const char *receipt, const char *fiscal_date,
                                const char *fiscal_hour, const char *operator, const char *params) {
    (void) receipt;
    (void) operator;
    if (!configured) return -1;
    if (code != 0 && code != 2 && code != 3 && code != 200 && code != 210 && code != 211 && code != 789) return -3;
    const char *comma = value ? strchr(value, ',') : NULL;
    if ((value || (code != 0 && code != 789)) && (!comma || strlen(comma) != 3
            || strspn(value, "0123456789") != (size_t) (comma - value) || strspn(comma + 1, "0123456789") != 2))
        return -20;
    if (!fiscal_date || strlen(fiscal_date) != 8 || !fiscal_hour || strlen(fiscal_hour) != 6) return -20;
    if (pending >= 0) undo();
    function = code;
    running = 1;
    cents = value ? atol(value) * 100 + atol(comma + 1) : 0;
    const char *list = params ? strchr(params, '[') : NULL;
    snprintf(restrictions, sizeof restrictions, ";%.*s", list ? (int) strcspn(list + 1, "]") : 0, list ? list + 1 : "");
    snprintf(date, sizeof date, "%s", fiscal_date);
    snprintf(hour, sizeof hour, "%s", fiscal_hour);
    asked = card_read = plan = installments = declined = 0;
    original_date[0] = original_nsu[0] = 0;
    result = -1;
    return CONTINUE;
}

int ContinuaFuncaoSiTefInterativo(int *command, int *type, short *min, short *max, char *buffer, int size,
                                  int resume) {
    if (!running) return -9;
    if (resume == -1) {
        running = 0;
        return -2;
    }
    out_command = command;
    out_type = type;
    out_min = min;
    out_max = max;
    out_buffer = buffer;
    out_size = size;
    if (result < 0) {
        char answer[16];
        snprintf(answer, sizeof answer, "%s", buffer);
        int code = function == 0 ? admin_step(answer) : function == 789 ? document_step(answer)
                : function < 200 ? sale_step(answer) : void_step(answer);
        if (code != -1) {
            if (code != CONTINUE) running = 0;
            return code;
        }
    }
    if (result < 5) {
        send(0, result_types[result], 0, 0, results[result]);
        result++;
        return CONTINUE;
    }
    running = 0;
    return 0;
}

int FinalizaFuncaoSiTefInterativo(int confirm, const char *receipt, const char *fiscal_date, const char *fiscal_hour,
                                  const char *params) {
    (void) receipt;
    (void) fiscal_date;
    (void) fiscal_hour;
    (void) params;
    if (confirm) {
        pending = -1;
        pending_void = 0;
    } else {
        undo();
    }
    return 0;
}
