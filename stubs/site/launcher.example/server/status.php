{"success": true, "data": {"online": true, "mostrar_online": true, "onlineCount": 42}}
