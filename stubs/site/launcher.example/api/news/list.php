{"success": true, "data": [
 {"category": "Atualizações", "title": "Nota de atualização 0.9.76 — 12/12/2026", "date": "2026-12-12 10:00:00", "content": "<p>Novo evento <b>Castelo</b> às 21:30.</p><ul><li>Correções no inventário</li><li>Mapas mais leves</li></ul>"},
 {"category": "Atualizações", "title": "Nota de atualização 0.9.75 — 01/12/2026", "date": "2026-12-01 09:00:00", "content": "<p>Chat com emojis e teclado físico.</p>"},
 {"category": "Eventos", "title": "Semana dupla", "date": "2026-11-20 08:00:00", "content": "<p>Experiência em dobro.</p>"}
]}
