package com.belvidex.gaiasportcenter.extraservices;

/**
 * A pay period of one reservation type, or the header row of the list when type is HEADER_TYPE.
 * Dates are yyyy-MM-dd.
 */
public class PtPeriod {

    public static final int HEADER_TYPE = 1;

    public int type;
    public int id;
    public String dataInicial;
    public String dataFinal;
    public int active;
    public int tipoDivisao;
    public int fk_idTipoPeriodoReserva;
    public int totalReservations;
    public int numTotalPagamentos;
    public int totalInactive;
}
