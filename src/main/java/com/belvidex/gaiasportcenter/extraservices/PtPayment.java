package com.belvidex.gaiasportcenter.extraservices;

/**
 * A session, on dataSessao (yyyy-MM-dd). idPagamentoSessoes is 0 while it is unpaid.
 */
public class PtPayment {

    public String dataSessao;
    public int idPagamentoSessoes;

    public PtPayment(String dataSessao, int idPagamentoSessoes) {
        this.dataSessao = dataSessao;
        this.idPagamentoSessoes = idPagamentoSessoes;
    }
}
