#!/usr/bin/env python3
# Stand-in for the sports centre's server, which can't be had here. It answers the API methods
# the app calls (login, reservation periods, exercises, meal-plan shopping list). All state lives
# in memory, loaded from a JSON data file at start; updates change it but are never written back.
# Usage: python3 stubs/server.py [--port N] [--data FILE]
import argparse
import datetime
import json
import os
import re
import secrets
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

RELATIVE = re.compile(r"^today(?:([+-])(\d+))?( \d\d:\d\d:\d\d)?$")
state = {}
tokens = {}  # token -> numSocio
lock = threading.Lock()


def resolve_dates(value, today):
    """Turns every "today", "today+N", "today-N" (optionally with a time) into an absolute date."""
    if isinstance(value, dict):
        return {k: resolve_dates(v, today) for k, v in value.items()}
    if isinstance(value, list):
        return [resolve_dates(v, today) for v in value]
    m = RELATIVE.match(value) if isinstance(value, str) else None
    if not m:
        return value
    days = int(m.group(2) or 0) * (-1 if m.group(1) == "-" else 1)
    return (today + datetime.timedelta(days=days)).isoformat() + (m.group(3) or "")


def as_int(value, default=None):
    try:
        return int(str(value).strip())
    except ValueError:
        return default


def member(params, key="numSocio"):
    return state["members"].get(str(params.get(key, "")).strip())


# ---- api.php -------------------------------------------------------------------------------

def login_mobile(p):
    num = str(p.get("numSocio", "")).strip()
    m = state["members"].get(num)
    if not m or str(p.get("password", "")) != m["password"]:
        return {"successLoginMobile": 0}
    token = secrets.token_hex(16)
    tokens[token] = num
    return {"successLoginMobile": 1, "accessToken": token, "numSocio": num, "nome": m["nome"]}


def get_pt_info(p):
    m = member(p)
    if not m:
        return {"successGetPTInfoByClientMobile": 0}
    periods, payments = [], []
    for per in m["periods"]:
        pays = per["payments"]
        periods.append({k: per[k] for k in ("id", "fk_idTipoPeriodoReserva", "dataInicial", "dataFinal",
                                             "active", "tipoDivisao")})
        periods[-1].update(totalReservations=sum(1 for x in pays if x["ativo"] == 1 and x["dataSessao"]),
                           numTotalPagamentos=len(pays),
                           totalInactive=sum(1 for x in pays if x["ativo"] == 0))
        payments += [{"fk_idPeriodo": per["id"], "idPagamentoSessoes": x["idPagamentoSessoes"],
                      "dataSessao": x["dataSessao"]} for x in pays if x["dataSessao"]]
    return {"successGetPTInfoByClientMobile": 1, "reservationTypes": m["reservationTypes"],
            "periods": periods, "payments": payments, "looseSessions": m["looseSessions"]}


def get_exercises(p):
    m = member(p)
    favourites = m["favourites"] if m else []
    filters = []
    for f in state["filters"]:
        if f["options"] == "muscleGroups":
            options = [{"id": g["idGruposMusculares"], "desc": g["descricao"], "selected": False}
                       for g in state["muscleGroups"]]
        else:
            options = [{"id": i, "desc": d, "selected": False} for i, d in enumerate(f["options"], 1)]
        filters.append({"id": f["id"], "desc": f["desc"], "type": f["type"], "order": f["order"],
                        "listOptions": options})
    answer = {"successGetExercisesMobile": 1, "filters": filters, "getMuscleGroups": state["muscleGroups"]}
    for group, exercises in state["exercises"].items():
        answer["getExercises" + group] = [dict(e, favorito="1" if e["idMaq"] in favourites else "0")
                                          for e in exercises]
    return answer


def update_exercise_fav(p):
    m = member(p, "fk_numSocio")
    ex_id = str(p.get("id", "")).strip()
    fav = as_int(p.get("fav"))
    known = any(e["idMaq"] == ex_id for group in state["exercises"].values() for e in group)
    if not m or not known or fav not in (0, 1):
        return {"successUpdateExerciseFavByClient": "0"}
    if fav and ex_id not in m["favourites"]:
        m["favourites"].append(ex_id)
    elif not fav and ex_id in m["favourites"]:
        m["favourites"].remove(ex_id)
    return {"successUpdateExerciseFavByClient": "1"}


# ---- apiNutritionMonthlyPlan.php -----------------------------------------------------------

def find_plan(m, plan_id):
    """The member's plan with that id when given and non-zero, else the latest; None if none."""
    plan_id = as_int(plan_id or 0)
    if not m or not m["plans"] or plan_id is None:
        return None
    if plan_id == 0:
        return max(m["plans"], key=lambda x: x["dateRegisto"])
    return next((x for x in m["plans"] if x["idPlanoAlimentar"] == plan_id), None)


def get_shopping_list(p):
    plan = find_plan(member(p), p.get("idPlanoAlimentar"))
    if not plan:
        return {"successGetShoppingListOfClientMealPlanMobileNewVersion": "0"}
    return {"successGetShoppingListOfClientMealPlanMobileNewVersion": "1",
            "getLastFoodPlanEvaluation": [{"id": plan["evaluationId"], "dateRegisto": plan["dateRegisto"],
                                           "nickname": plan["nickname"]}],
            "getShoppingListOfClientMealPlanMobile": plan["items"]}


def update_buy_status(p):
    plan = find_plan(member(p), p.get("fk_idPlanoAlimentar"))
    comprado = as_int(p.get("comprado"))
    items = plan["items"] if plan else []
    if str(p.get("fk_idAlimentos", "")).strip():
        items = [x for x in items if x["fk_idAlimentos"] == as_int(p["fk_idAlimentos"])]
    if not items or comprado not in (0, 1):
        return {"successUpdateBuyStatusShoppingList": 0}
    for x in items:
        x["comprado"] = comprado
    return {"successUpdateBuyStatusShoppingList": 1}


ROUTES = {
    "/api.php": {"loginMobile": login_mobile, "getPTInfoByClientMobile": get_pt_info,
                 "getExercisesByClientMobile": get_exercises, "updateExerciseFavByClient": update_exercise_fav},
    "/apiNutritionMonthlyPlan.php": {"getShoppingListOfClientMealPlanMobileNewVersion": get_shopping_list,
                                     "updateBuyStatusShoppingList": update_buy_status},
}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def reply(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_call(self, body=None):
        url = urlsplit(self.path)
        params = dict(parse_qsl(url.query, keep_blank_values=True))
        method = params.get("method", "")
        handler = ROUTES.get(url.path, {}).get(method)
        if not handler:
            return self.reply(404, {"error": "unknown path or method: %s?method=%s" % (url.path, method)})
        if body:
            try:
                body = json.loads(body)
            except ValueError:
                body = None
            if not isinstance(body, dict):
                return self.reply(400, {"error": "body is not a JSON object"})
            params.update(body)
        auth = self.headers.get("Authorization", "")
        with lock:  # one call at a time, answer encoded before the next update can change it
            if method != "loginMobile" and not (auth.startswith("Bearer ") and auth[7:].strip() in tokens):
                return self.reply(401, {"error": "unauthorized"})
            self.reply(200, handler(params))

    def do_GET(self):
        self.handle_call()

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        self.handle_call(self.rfile.read(length).decode("utf-8") if length else None)


def main():
    parser = argparse.ArgumentParser(description="Stand-in server for the app's tests.")
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"))
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as f:
        state.update(resolve_dates(json.load(f), datetime.date.today()))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("listening on %d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
