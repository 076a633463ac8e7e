{"success": true, "data": [
 {"name": "Castelo", "schedule": "10:00, 21:30"},
 {"name": "Invasão", "schedule": "00:15, 06:15, 12:15, 18:15"}
]}
